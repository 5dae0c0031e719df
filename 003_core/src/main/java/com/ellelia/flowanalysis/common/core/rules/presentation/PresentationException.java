/*
 * Checked exception for failures in the presentation process, built from a cause, a message with a
 * cause, or a message alone.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

/**
 * Thrown to indicate that error occurred in presentation process.
 *
 */
public class PresentationException extends Exception {
  private static final long serialVersionUID = -5474656757430000751L;

  public PresentationException(Throwable cause) {
    super(cause);
  }

  public PresentationException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }

  public PresentationException(String sMessage) {
    super(sMessage);
  }

}
