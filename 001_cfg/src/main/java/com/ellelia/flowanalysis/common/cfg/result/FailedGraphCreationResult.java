/*
 * Failed graph creation result that carries no exception, for failures where only the affected
 * method is known; the method is stored directly and returned as given.
 */
package com.ellelia.flowanalysis.common.cfg.result;

import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Object storing information about a graph creation result.
 *
 */
public class FailedGraphCreationResult extends AbstractFailedGraphCreationResult {

  private static final long serialVersionUID = 1L;
  private final IModelMethod _method;

  public FailedGraphCreationResult(IModelMethod method) {
    _method = method;
  }

  @Override
  public LocalGraphCreationException getException() {
    // Overrides the inherited abstract method so that callers see null, meaning no exception was
    // recorded.
    return null;
  }

  @Override
  public IModelMethod getMethod() {
    return _method;
  }

}
