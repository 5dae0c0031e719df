/*
 * Failed graph creation result built from a LocalGraphCreationException, with the method taken
 * from that exception instead of being stored separately.
 */
package com.ellelia.flowanalysis.common.cfg.result;

import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Object storing information about a graph creation result.
 *
 */
public class ExceptionGraphCreationResult extends AbstractFailedGraphCreationResult {

  private static final long serialVersionUID = 1L;
  private final LocalGraphCreationException _exception;

  public ExceptionGraphCreationResult(LocalGraphCreationException exception) {
    _exception = exception;
  }

  @Override
  public LocalGraphCreationException getException() {
    return _exception;
  }

  @Override
  public IModelMethod getMethod() {
    // Throws NullPointerException if the constructor was given null.
    return _exception.getMethod();
  }

}
