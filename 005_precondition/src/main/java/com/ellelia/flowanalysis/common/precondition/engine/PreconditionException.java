package com.ellelia.flowanalysis.common.precondition.engine;

/**
 * Exception is thrown when an error occurs during precondition construction.
 * 
 */
public class PreconditionException extends Exception {

  private static final long serialVersionUID = 2878460762583445416L;

  /**
   * Constructs a new exception with the specified detail message.
   * 
   * @param sMessage The message to display.
   */
  public PreconditionException(String sMessage) {
    // The prefix marks messages from this engine.
    super("PRECONDITION_EXCEPTION: " + sMessage);
  }
}
