// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.logging.api;

import java.util.logging.Level;

/**
 * Level of a logged message, mapped onto a java.util.logging level.
 */
public final class ParasoftLevel {

  public static final ParasoftLevel DEBUG = new ParasoftLevel("DEBUG", Level.FINE); //$NON-NLS-1$
  public static final ParasoftLevel INFO = new ParasoftLevel("INFO", Level.INFO); //$NON-NLS-1$
  public static final ParasoftLevel WARN = new ParasoftLevel("WARN", Level.WARNING); //$NON-NLS-1$
  public static final ParasoftLevel ERROR = new ParasoftLevel("ERROR", Level.SEVERE); //$NON-NLS-1$

  private final String _sName;
  private final Level _level;

  private ParasoftLevel(String sName, Level level) {
    _sName = sName;
    _level = level;
  }

  /**
   * Returns the java.util.logging level this level is written with.
   */
  public Level getLevel() {
    return _level;
  }

  @Override
  public String toString() {
    return _sName;
  }
}
