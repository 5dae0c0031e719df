/*
 * Base for successful graph creation results: it reports no exception and isSuccessful true,
 * leaving the graph, the method and the identifier to the subclasses.
 */
package com.ellelia.flowanalysis.common.cfg.result;

import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;

/**
 * Object storing information about a graph creation result.
 *
 */
public abstract class AbstractSuccessGraphCreationResult implements IGraphCreationResult {

  private static final long serialVersionUID = 1L;

  @Override
  public LocalGraphCreationException getException() {
    return null;
  }

  @Override
  public boolean isSuccessful() {
    return true;

  }

}
