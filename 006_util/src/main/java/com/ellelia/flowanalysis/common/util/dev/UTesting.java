/*
 * Keeps process-wide static state for test runs: a unit-testing flag read by UTLoggerWrapper, a
 * simulation-error flag, a list of collected error lines, and a root test directory path. The
 * fields are plain statics with no synchronization.
 */
package com.ellelia.flowanalysis.common.util.dev;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class UTesting {

  /**
   * There is no way to switch the flag back off; clear does not reset it.
   */
  public static final void setUnitTesting() {
    _UNIT_TESTING = true;
  }

  public static final boolean isUnitTesting() {
    return _UNIT_TESTING;
  }

  public static void clear() {
    _SIMULATION_ERROR_OCCURED = false;
    _ERRORS.clear();
  }

  public static void setSimulationErrorOccured(boolean bValue) {
    _SIMULATION_ERROR_OCCURED = bValue;
  }

  public static boolean hasSimulationErrorOccured() {
    return _SIMULATION_ERROR_OCCURED;
  }

  public static void appendError(String log) {
    _ERRORS.add(log);
  }

  /**
   * Two collected errors give "Found 2 [ERRORS]" followed by each error on its own line;
   * MessageFormat formats the count by locale, so 1000 may show as "1,000".
   */
  public static String constructErrorsMessage() {
    StringBuilder sb = new StringBuilder();
    sb.append(MessageFormat.format(ERRORS_MSG_PATTERN, _ERRORS.size()));
    _ERRORS.forEach(line -> sb.append(System.lineSeparator()).append(line));
    return sb.toString();
  }

  public static void setRootTestDirPath(String sPath) {
    _ROOT_TEST_DIR_PATH = sPath;
  }

  public static String getRootTestDirPath() {
    return _ROOT_TEST_DIR_PATH;
  }

  private static boolean _UNIT_TESTING = false;
  private static boolean _SIMULATION_ERROR_OCCURED = false;
  private static String _ROOT_TEST_DIR_PATH;
  private static List<String> _ERRORS = new ArrayList<String>();

  /**
   * Public and non-final, so reassigning it changes every later message built by
   * constructErrorsMessage.
   */
  public static String ERRORS_MSG_PATTERN = "Found {0} [ERRORS]";

}
