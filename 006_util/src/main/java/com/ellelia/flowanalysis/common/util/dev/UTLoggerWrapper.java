/*
 * Forwards error, warn, debug and info messages to the given logger unless UTesting reports
 * unit-testing mode, in which case every message is dropped.
 */
package com.ellelia.flowanalysis.common.util.dev;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public class UTLoggerWrapper {

  /**
   * The logger is not touched in unit-testing mode, so it may be null there.
   */
  public static void error(ParasoftLogger logger, Object object) {
    if (!UTesting.isUnitTesting()) {
      logger.error(object);
    }
  }

  public static void warn(ParasoftLogger logger, Object object) {
    if (!UTesting.isUnitTesting()) {
      logger.warn(object);
    }
  }

  public static void debug(ParasoftLogger logger, Object object) {
    if (!UTesting.isUnitTesting()) {
      logger.debug(object);
    }
  }

  public static void info(ParasoftLogger logger, Object object) {
    if (!UTesting.isUnitTesting()) {
      logger.info(object);
    }
  }

}
