package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;

/**
 * Container class for C/C++Test Flow Analyzer properties and corresponding methods.
 */
public class CppFAProperties {
  /**
   * Test configuration property read by isUnknownFunctionPointersEnteringEnabled.
   */
  private static final String _FLAG_BD_UNKNOWN_FUNCTION_POINTERS_ENTERING =
      "cpptest.flowanalyzer.unknown.fpr.entering.enabled"; //$NON-NLS-N$

  /**
   * @return {@code true} if entering unknown function pointers is enabled ({@code false} otherwise).
   */
  public static boolean isUnknownFunctionPointersEnteringEnabled() {
    // Only the exact string "true" enables this; a missing value, "TRUE" or any other text counts
    // as disabled.
    return "true" //$NON-NLS-N$
        .equals(FAGlobalProperties.INSTANCE.getTestConfigPropertyString(_FLAG_BD_UNKNOWN_FUNCTION_POINTERS_ENTERING));
  }

}
