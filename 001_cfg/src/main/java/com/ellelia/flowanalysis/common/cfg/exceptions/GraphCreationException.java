package com.ellelia.flowanalysis.common.cfg.exceptions;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Base of all graph-creation failures; subclasses tell fatal, per-method and internal failures
 * apart.
 */
public abstract class GraphCreationException extends ParasoftException {

	private static final long serialVersionUID = -1729521815145594136L;

  protected GraphCreationException(String sMessage) {
    super(sMessage);
  }

  /**
   * Constructs a new exception with the specified detail message.
   * 
   * @param costantMessage the detail message.
   * @param additionalInfo additional information (beside message).
   */
  protected GraphCreationException(String costantMessage, Object additionalInfo) {
    super(costantMessage, additionalInfo);
  }

  protected GraphCreationException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }
  
  /**
   * Constructs a new exception with the specified detail message and cause.
   * 
   * @param constantMessage the detail message.
   * @param additionalInfo additional information (beside message).
   * @param cause the cause.
   */
  protected GraphCreationException(String constantMessage, Object additionalInfo, Throwable cause) {
    super(constantMessage, additionalInfo, cause);
  }

  protected GraphCreationException(Throwable cause) {
    super(cause);
  }

}
