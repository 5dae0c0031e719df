package com.ellelia.flowanalysis.common.cfg.exceptions;

/**
 * Exception thrown if inconsistency was found during graph creation process.
 * 
 */
public class InternalGraphCreationException extends GraphCreationException {

	private static final long serialVersionUID = 1L;

  public InternalGraphCreationException(String sMessage) {
    super(sMessage);
  }

  /**
   * Constructs a new exception with the specified detail message.
   * 
   * @param constantMessage the detail message.
   * @param additionalInfo additional information (beside message).
   */
  public InternalGraphCreationException(String constantMessage, Object additionalInfo) {
    super(constantMessage, additionalInfo);
  }

}
