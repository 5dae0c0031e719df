// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.logging.api;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the host framework, writing through java.util.logging. A message that is itself a
 * Throwable is logged with its stack trace.
 */
public final class ParasoftLogger {

  private final Logger _logger;

  private ParasoftLogger(Logger logger) {
    _logger = logger;
  }

  /**
   * Returns the logger named after the given class.
   */
  public static ParasoftLogger getLogger(Class<?> clazz) {
    return new ParasoftLogger(Logger.getLogger(clazz.getName()));
  }

  public boolean isEnabled(ParasoftLevel level) {
    return _logger.isLoggable(level.getLevel());
  }

  /**
   * Logs the message at the given level; the throwable, when not null, is logged with it.
   */
  public void log(ParasoftLevel level, Object message, Throwable throwable) {
    Level julLevel = level.getLevel();
    if (!_logger.isLoggable(julLevel)) {
      return;
    }
    if (throwable == null && message instanceof Throwable) {
      throwable = (Throwable)message;
      message = throwable.toString();
    }
    _logger.log(julLevel, String.valueOf(message), throwable);
  }

  public void debug(Object message) {
    log(ParasoftLevel.DEBUG, message, null);
  }

  public void debug(Object message, Throwable throwable) {
    log(ParasoftLevel.DEBUG, message, throwable);
  }

  /**
   * The message is built only when debug messages are written.
   */
  public void debug(Supplier<?> messageSupplier) {
    if (isEnabled(ParasoftLevel.DEBUG)) {
      log(ParasoftLevel.DEBUG, messageSupplier.get(), null);
    }
  }

  public void info(Object message) {
    log(ParasoftLevel.INFO, message, null);
  }

  public void info(Object message, Throwable throwable) {
    log(ParasoftLevel.INFO, message, throwable);
  }

  public void warn(Object message) {
    log(ParasoftLevel.WARN, message, null);
  }

  public void warn(Object message, Throwable throwable) {
    log(ParasoftLevel.WARN, message, throwable);
  }

  /**
   * The message is built only when warnings are written.
   */
  public void warn(Supplier<?> messageSupplier) {
    if (isEnabled(ParasoftLevel.WARN)) {
      log(ParasoftLevel.WARN, messageSupplier.get(), null);
    }
  }

  /**
   * Logs a warning together with the stack trace of the calling place.
   */
  public void warnTrace(Object message) {
    log(ParasoftLevel.WARN, message, new Throwable("Stack trace")); //$NON-NLS-1$
  }

  public void error(Object message) {
    log(ParasoftLevel.ERROR, message, null);
  }

  public void error(Object message, Throwable throwable) {
    log(ParasoftLevel.ERROR, message, throwable);
  }
}
