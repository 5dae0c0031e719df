// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

import java.io.Serializable;

/**
 * Plain value implementation of {@link IPathElementAnnotation}.
 */
public class PathElementAnnotation implements IPathElementAnnotation, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sMessage;
  private final String _sKind;

  public PathElementAnnotation(String sMessage, String sKind) {
    _sMessage = sMessage;
    _sKind = sKind;
  }

  public String getMessage() {
    return _sMessage;
  }

  public String getKind() {
    return _sKind;
  }

  @Override
  public String toString() {
    return _sKind + ": " + _sMessage; //$NON-NLS-1$
  }
}
