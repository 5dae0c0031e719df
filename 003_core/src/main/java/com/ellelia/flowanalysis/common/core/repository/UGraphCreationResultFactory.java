/*
 * Static helper that wraps an already built CFG in a SuccessGraphCreationResult; the class keeps
 * no state.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.SuccessGraphCreationResult;

public class UGraphCreationResultFactory {

  public static IGraphCreationResult create(IMethodCfg graph) {
    return new SuccessGraphCreationResult(graph);
  }

}
