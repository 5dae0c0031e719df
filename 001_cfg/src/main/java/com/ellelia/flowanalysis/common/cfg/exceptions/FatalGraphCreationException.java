/*
 * Exception type for graph-creation failures marked fatal; each of its five constructors passes
 * its arguments unchanged to the matching GraphCreationException constructor, so message, extra
 * information and cause are handled there.
 */
package com.ellelia.flowanalysis.common.cfg.exceptions;

public class FatalGraphCreationException extends GraphCreationException {

  private static final long serialVersionUID = 1786482964167454495L;

  public FatalGraphCreationException(String sMessage) {
    super(sMessage);
  }

  public FatalGraphCreationException(String constantMessage, Object additionalInfo) {
    super(constantMessage, additionalInfo);
  }

  public FatalGraphCreationException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }

  public FatalGraphCreationException(String constantMessage, Object additionalInfo, Throwable cause) {
    super(constantMessage, additionalInfo, cause);
  }

  public FatalGraphCreationException(Throwable cause) {
    super(cause);
  }

}
