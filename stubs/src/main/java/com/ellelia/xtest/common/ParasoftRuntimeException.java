// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import com.ellelia.xtest.logging.api.ParasoftLevel;
import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Base unchecked exception of the host framework. A message may be given as a constant part plus
 * additional information; the two are then joined on separate lines.
 */
public class ParasoftRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ParasoftRuntimeException(String sMessage) {
    super(sMessage);
  }

  public ParasoftRuntimeException(String sConstantMessage, Object additionalInfo) {
    super(ParasoftException.createMessage(sConstantMessage, additionalInfo));
  }

  public ParasoftRuntimeException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }

  public ParasoftRuntimeException(Throwable cause) {
    super(cause);
  }

  /**
   * Logs the throwable with its stack trace as an error.
   */
  public static void handleException(ParasoftLogger logger, Throwable throwable) {
    handleException(logger, throwable, ParasoftLevel.ERROR);
  }

  /**
   * Logs the throwable with its stack trace at the given level.
   */
  public static void handleException(ParasoftLogger logger, Throwable throwable, ParasoftLevel level) {
    logger.log(level, throwable, throwable);
  }
}
