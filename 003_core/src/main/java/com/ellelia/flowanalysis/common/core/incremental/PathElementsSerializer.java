/*
 * Turns control-flow elements into storable ids and back, and turns serializable objects into
 * bytes plus a list of objects and back. An element is stored as its index in its own method
 * graph. On reading, the graph is fetched from the aggregated graphs repository by its identifier,
 * and the element is taken at that index. serialize and deserialize each build a fresh
 * ViolationsSerializationPolicy that is given this instance, wrapped in an ElementSerializer with
 * the shared class policy.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.IOException;
import java.io.Serializable;

final class PathElementsSerializer{

  private final IAggregatedGraphsRepository    _graphsRepository;
  private final IClassSerializationPolicy      _classSerializationPolicy;

  PathElementsSerializer( IAggregatedGraphsRepository graphsRepository, 
                          IClassSerializationPolicy classSerializationPolicy ){
    _graphsRepository = graphsRepository;
    _classSerializationPolicy = classSerializationPolicy;
  }


  /**
   * Returns the element's position inside its own graph; -1 means the graph does not hold it, and
   * that becomes a SerializationException instead of being written out as an id.
   */
  public int getCfeId( final IControlFlowElement cfe ) throws SerializationException{
    IMethodCfg graph = cfe.getCfg();
    int cfeIndex = graph.getCfeIndex( cfe );
    if( cfeIndex == -1 ){
      throw new SerializationException( "Cannot get id for cfe " + cfe );
    }
    return cfeIndex;
  }

  /**
   * Inverse of getCfeId: an id only means something together with the identifier of the graph it
   * came from. A graph the repository cannot return fails with a SerializationException, while the
   * id itself is passed to getCfe unchecked.
   */
  public IControlFlowElement getCfe( final int id, final ICfgIdentifier graphId ) throws SerializationException{
    IMethodCfg graph = _graphsRepository.retrieve( graphId );
    if( graph == null ){
      throw new SerializationException( "Cannot get cfe for id " + id );
    }
    return graph.getCfe( id );
  }

  public IMethodCfg getGraphById( final ICfgIdentifier graphId, final IMethodInfoProvider methodInfoProvider ){
    return _graphsRepository.retrieve( graphId );
  }

  /**
   * Counts the containing-block steps from the element's innermost block up to the given block,
   * starting at 0. Example: an element inside block A, which is nested in B, gives 0 for A and 1
   * for B. A block that is not on that chain throws, and so does an element with no containing
   * block.
   */
  public static int getExceptionBlockLevel( final IControlFlowElement cfe, final IExceptionBlock block ) throws SerializationException{
    int i = 0;
    // traverse to the root block remember number of jumps in i
    IExceptionBlock containingBlock = cfe.getContainingBlock();
    while( containingBlock != null ){
      if( block.equals( containingBlock ) ){
        return i;
      }
      containingBlock = containingBlock.getContainingBlock();
      i++;
    }
    throw new SerializationException( "Cannot serialize exception block, incorrect leader detected" );
  }

  @SuppressWarnings( "boxing" )
  public BytesAndObjects serialize( final Serializable object ){
    // The policy starts with no objects given in; whatever it has extracted while writing is
    // returned next to the bytes.
    ViolationsSerializationPolicy serializationPolicy = 
      new ViolationsSerializationPolicy( null, this );
    ElementSerializer elementSerializer = new ElementSerializer( serializationPolicy, _classSerializationPolicy );
    try{
      byte[] bytes = elementSerializer.serialize( object );
      return new BytesAndObjects( bytes, serializationPolicy.getExtractedObjects() );
    }catch( Throwable t ){
      Logger.INSTANCE.warn( t );
    }
    return BytesAndObjects.EMPTY;
  }

  public Object deserialize( final BytesAndObjects bytesAndLanguageElements ) 
    throws IOException, ClassNotFoundException
  {
    // The policy is given the object list that serialize returned alongside these bytes, so both
    // halves of a BytesAndObjects must be kept together.
    ViolationsSerializationPolicy serializationPolicy = 
      new ViolationsSerializationPolicy( bytesAndLanguageElements.getObjects(), this );
    ElementSerializer elementSerializer = new ElementSerializer( serializationPolicy, _classSerializationPolicy );
    return elementSerializer.deserialize( bytesAndLanguageElements.getBytes() );
  }
}
