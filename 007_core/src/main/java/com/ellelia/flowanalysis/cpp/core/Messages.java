/*
 * Holds the analyzer's user-facing message strings as public static fields, which the static
 * initializer hands to initExternalMessages together with this class when the class is first
 * loaded.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS {
  static {
    // Runs once at class initialization, so it completes before any code can read one of the
    // fields below.
    initExternalMessages(Messages.class);
  }

  /**
   * Private constructor on a final class means the messages are reached only through the static
   * fields.
   */
  private Messages() {}

  public static String CppFlowAnalyzer_FA_ANALYZER_NAME;
  public static String CppFlowAnalyzer_FA_STARTING;
  public static String CppFlowAnalyzer_FA_ENGINE_VERSION;
  public static String CppFlowAnalyzer_FA_FINISHED;
  public static String CppFlowAnalyzer_FA_COLLECTING_DATA;
  public static String CppFlowAnalyzer_BUILDING_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_LOADING_INC_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_LOADING_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_LOADING_ADDITIONAL_ANALYSIS_DATA;
  public static String CppFlowAnalyzer_COLLECTING_DATA;
  public static String CppFlowAnalyzer_CHECKING;
  public static String CppFlowAnalyzer_STORAGE_ADDITIONAL_LOCATION_DOES_NOT_EXISTS;
  public static String CppFlowAnalyzer_EMPTY_REPOSITORY;
  public static String CppFlowAnalyzer_CHECKING_RULES;
  public static String ERROR;
  public static String WARNING;
}
