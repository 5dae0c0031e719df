package com.ellelia.flowanalysis.common.cfg.factory;

import com.ellelia.flowanalysis.common.cfg.building.ICfgBuildingListener;
import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Creates control flow graphs for the given testable input
 */
public interface IControlFlowGraphFactory {
  /***
   * Should be called to free resources held by the factory
   * @param monitor - progress monitor object
   */
  void finalizeFactory(final IProgressMonitor monitor);
  
  /**
   * Returns one creation result per graph built from the input. Only FatalGraphCreationException
   * is declared here.
   */
  IGraphCreationResult[] create(IFileTestableInput testableInput,
                                ICfgBuildingListener listener)
      throws FatalGraphCreationException;
}
