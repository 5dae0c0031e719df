/*
 * Serves the method-to-calls relation of a call graph from arrays of call identifiers rather than
 * call elements; MethodCallGraph handles the rest of the graph. IndexedMethodCallGraphBuilder
 * creates the instance. It must call initCallsMap before any query, because getMethodCallsToMethod
 * and getMethods both read _callsMap, which is null until then. Each call list resolves
 * identifiers to IMethodCall objects only when an element is read.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.repository.CfeIdentifier;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A map of method declarations to invocations of those method declarations.
 * The implementation uses more compact data during analysis.
 */
public class IndexedMethodCallGraph extends MethodCallGraph {

  private static final long serialVersionUID = -5362697646856331378L;

  /**
   * Set once by initCallsMap. Keys are the called methods; values are the identifiers of calls
   * that may reach them.
   */
  private Map<IModelMethod, CfeIdentifier<IMethodCall>[]> _callsMap = null;

  public IndexedMethodCallGraph( IObjectComparator languageElementComparator, MultiMap<IModelType, IModelType> shallowSubtypesMap ) {
    super( languageElementComparator, shallowSubtypesMap );
  }

  @Override
  public synchronized List<IMethodCall> getMethodCallsToMethod( IModelMethod method ) {
    CfeIdentifier<IMethodCall>[] methodCallIds = _callsMap.get( method );
    if (methodCallIds == null) {
      return Collections.emptyList();
    }
    // The returned list wraps the stored array without copying. It is read-only, since
    // AbstractList rejects changes by default.
    return new MethodCallsList( methodCallIds );
  }

  void initCallsMap( Map<IModelMethod, CfeIdentifier<IMethodCall>[]> callsMap,
                     Map<IModelMethod,IModelMethod[]> methodsCallingMethodMap ) {
    _callsMap = callsMap;
    // Also hands the calling-methods relation to the superclass, so one call sets up both
    // directions.
    initMethodsCallingMethodMap( methodsCallingMethodMap );
  }

  @Override
  public List<IModelMethod> getMethods() {
    // Builds a new list of the map's keys on each call, so callers may change it without touching
    // the graph.
    List<IModelMethod> methods = new LinkedList<IModelMethod>();
    for (Iterator<Map.Entry<IModelMethod, CfeIdentifier<IMethodCall>[]>> iterator = _callsMap.entrySet().iterator(); iterator.hasNext();) {
      methods.add( iterator.next().getKey() );
    }

    return methods;
  }

  private static class MethodCallsList extends AbstractList<IMethodCall> {
    private final CfeIdentifier<IMethodCall>[] _identifiers;

    MethodCallsList( CfeIdentifier<IMethodCall>[] identifiers ) {
      this._identifiers = identifiers;
    }

    @Override
    public IMethodCall get( int index ) {
      // Each read resolves the identifier against the current graphs repository from
      // IncrementalAnalysisManager. Nothing is cached, so repeated get calls repeat the lookup.
      return _identifiers[index].getCfe( IncrementalAnalysisManager.getInstance().getGraphsRepository() );
    }

    @Override
    public int size() {
      return _identifiers.length;
    }
  }
}
