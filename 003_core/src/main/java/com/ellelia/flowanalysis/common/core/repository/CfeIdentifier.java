/*
 * A serializable handle to a control flow element, made of its graph's identifier and its index
 * within that graph, that getCfe resolves later against an aggregated graphs repository. get
 * caches one identifier per element in a static WeakHashMap under the class lock. An entry lasts
 * until the element is collected or cleanUp runs. Equality and hashing use only the graph
 * identifier and the index.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;

import java.io.Serializable;
import java.util.WeakHashMap;

public final class CfeIdentifier<T extends IControlFlowElement> implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * An index of -1 means the graph does not contain the element, and construction fails with
   * IllegalStateException.
   */
  private CfeIdentifier( T cfe ) {
    final IMethodCfg graph = cfe.getCfg();
    final int cfeIndex = graph.getCfeIndex( cfe );
    if( cfeIndex == -1 ) {
      throw new IllegalStateException( "Cannot find CFE in it's containg graph" );
    }
    _graphIdentifier = graph.getIdentifier();
    _index = cfeIndex;
  }

  @SuppressWarnings( "unchecked" )
  public static synchronized <T extends IControlFlowElement> CfeIdentifier<T> get( T cfe ) {
    // The cast goes through a wildcard because the cache holds CfeIdentifier<IControlFlowElement>
    // for every element type.
    CfeIdentifier<T> result = (CfeIdentifier<T>)(CfeIdentifier<?>)_cache.get( cfe );
    if( result == null ) {
      result = new CfeIdentifier<T>( cfe );
      _cache.put( cfe, (CfeIdentifier<IControlFlowElement>)(CfeIdentifier<?>)result );
    }
    return result;
  }

  public T getCfe( IAggregatedGraphsRepository repository ) {
    IMethodCfg cfg = repository.retrieve( _graphIdentifier );
    @SuppressWarnings( "unchecked" )
    final T result = (T)cfg.getCfe( _index );
    return result;
  }

  @Override
  public boolean equals( final Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( !(obj instanceof CfeIdentifier<?>) ) {
      return false;
    }
    @SuppressWarnings( "unchecked" )
    final CfeIdentifier<T> other = (CfeIdentifier<T>)obj;
    return _graphIdentifier.equals( other._graphIdentifier ) && _index == other._index;
  }

  @Override
  public int hashCode() {
    // The multiplication binds first, giving (31*h)^index; for example, h=1 and index=3 give 31^3
    // = 28.
    return 31 * _graphIdentifier.hashCode() ^ _index;
  }

  public static void cleanUp() {
    // Later calls to get build new instances, which still compare equal to the old ones.
    _cache.clear();
  }

  private final ICfgIdentifier _graphIdentifier;
  private final int _index;

  /**
   * Weak keys let an entry vanish once its element is no longer strongly reachable.
   */
  private static final WeakHashMap<IControlFlowElement, CfeIdentifier<IControlFlowElement>> _cache
    = new WeakHashMap<IControlFlowElement, CfeIdentifier<IControlFlowElement>>();
}
