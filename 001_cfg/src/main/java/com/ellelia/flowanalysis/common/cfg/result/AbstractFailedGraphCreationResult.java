/*
 * Base for failed graph creation results: it reports no graph, no identifier and isSuccessful
 * false, leaving the exception and the method to the subclasses.
 */
package com.ellelia.flowanalysis.common.cfg.result;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

public abstract class AbstractFailedGraphCreationResult implements IGraphCreationResult {

  private static final long serialVersionUID = 1L;

  /**
   * Default constructor.
   */
  protected AbstractFailedGraphCreationResult() {
  }

  @Override
  public IMethodCfg getGraph() {
    return null;
  }

  @Override
  public boolean isSuccessful() {
    return false;
  }

  @Override
  public ICfgIdentifier getGraphIdentifier() {
    return null;
  }

}
