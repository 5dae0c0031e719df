package com.ellelia.flowanalysis.common.util.logger;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Logger enabling messages to be written.
 */
public final class Logger {

  /** Singleton instance of this logger */
  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger(Logger.class);

  /**
   * Initialize default logger
   */
  private Logger() {
    // prevent accidental initialization
  }

}
