package com.ellelia.flowanalysis.cpp.core.parser;

/**
 * Thrown when fatal error occurred during parsing IL Data entity record.
 */
public class FatalILDataException extends RuntimeException {
  /**
   * Unchecked, so it can pass through listener callbacks that do not declare it.
   */
  private static final long serialVersionUID = 6341529573361071817L;

  /**
   * Constructor
   * @param cause cause of the problem
   */
  public FatalILDataException(final Throwable cause) {
    super(cause);
  }
}
