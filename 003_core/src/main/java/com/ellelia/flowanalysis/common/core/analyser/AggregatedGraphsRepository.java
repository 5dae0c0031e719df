/*
 * Keeps the control-flow graphs of the analysed scope in a GraphsRepository and serves them back
 * by identifier. The scope handling is left to the superclass, and each store, retrieve, clear and
 * close is forwarded to the wrapped repository. Compact graphs are not offered: that lookup
 * returns null.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.repository.GraphsRepository;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.repository.impl.InMemoryRepository;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class AggregatedGraphsRepository extends AbstractAggregatedGraphsRepository {

   /**
    * Stores CFGs of analysed files.
    */
   private final GraphsRepository _repository;

   public AggregatedGraphsRepository( Collection<? extends ITestableInput> analysisScope ) {
      // Without an explicit repository, graphs live in memory in a ConcurrentHashMap, so they are
      // lost on close and can be reached from several threads.
      this( analysisScope, new GraphsRepository( new InMemoryRepository( new ConcurrentHashMap<>() ) ) );
   }

   public AggregatedGraphsRepository( Collection<? extends ITestableInput> analysisScope, GraphsRepository repository
   ) {
      super( analysisScope );
      _repository = repository;
   }

   @Override
   protected void storeImpl( ITestableInput input, Collection<IMethodCfg> graphs ) {
      for( IMethodCfg graph : graphs ) {
         _repository.store( graph );
      }
   }

   @Override
   protected ICfgIdentifier storeImpl( IMethodCfg cfg ) {
      return _repository.store( cfg );
   }

   @Override
   public IMethodCfg retrieve( ICfgIdentifier id ) {
      return _repository.retrieve( id );
   }

   @Override
   public ICompactCfg retrieveCompactCfg( ICfgIdentifier id ) {
      // Not supported.
      return null;
   }

   @Override
   public void clear() {
      // The superclass state is reset first and then the stored graphs; close below follows the
      // same order.
      super.clear();
      _repository.clear();
   }

   @Override
   public void close() {
      super.close();
      _repository.close();
   }

}
