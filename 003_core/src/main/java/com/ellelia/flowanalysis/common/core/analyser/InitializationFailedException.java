package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.xtest.common.ParasoftException;

/**
 * Exception thrown when initialization of an analyser fails.
 */
public class InitializationFailedException extends ParasoftException {

  private static final long serialVersionUID = -7316792895539944698L;

  /**
   * Keeps the original failure as the cause.
   */
  public InitializationFailedException( String sMessage, Throwable cause ) {
    super( sMessage, cause );
  }

}
