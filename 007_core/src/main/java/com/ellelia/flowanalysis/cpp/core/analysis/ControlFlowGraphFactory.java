/*
 * Supplies method graphs by delegating to one LocalCppGraphFactory over the analyzed inputs map,
 * created on first use and shared by all later calls.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.building.ICfgBuildingListener;
import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.File;
import java.util.Map;

public class ControlFlowGraphFactory implements IControlFlowGraphBundleFactory {

   public ControlFlowGraphFactory( Map<File, IFileTestableInput> inputsMap ) {
      _inputsMap = inputsMap;
   }

   /**
    * Volatile so that the double-checked locking in getGraphFactory publishes a fully constructed
    * factory to other threads.
    */
   private volatile ICppGraphFactory _factory = null;
   private final Map<File, IFileTestableInput> _inputsMap;

   @Override
   public IGraphCreationResult create( IModelMethod method, ICfgBuildingListener buildingListener ) {
      // The building listener is not passed on; only the method reaches the graph factory.
      return getGraphFactory().create( method );
   }

   @Override
   public void finalizeFactory( IProgressMonitor progress ) {
      // Clears the factory's caches, creating the factory first if no graph was ever requested.
      getGraphFactory().clearCaches( true );
   }

   /**
    * The second null check inside the lock stops two threads from each creating a factory.
    */
   private ICppGraphFactory getGraphFactory() {
      if( _factory == null ) {
         synchronized( this ) {
            if( _factory == null ) {
               _factory = this.createGraphFactory();
            }
         }
      }
      return _factory;
   }

   private ICppGraphFactory createGraphFactory() {
      return new LocalCppGraphFactory( _inputsMap );
   }
}
