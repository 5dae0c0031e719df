package com.ellelia.flowanalysis.common.cfg.factory;

import com.ellelia.flowanalysis.common.cfg.building.ICfgBuildingListener;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Creates control flow graph for all methods beneath given method, including the given method
 */
public interface IControlFlowGraphBundleFactory {
  /***
   * Should be called to free resources held by the factory
   * @param monitor - progress monitor object
   */
  void finalizeFactory(final IProgressMonitor monitor);
  
  /**
   * Builds graphs for the given top method and every method beneath it; the listener receives
   * building events. A failure is reported as GraphCreationException.
   */
  IGraphCreationResult create(IModelMethod topMethod,
                       ICfgBuildingListener listener)
      throws GraphCreationException;
}
