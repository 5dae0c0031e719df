package com.ellelia.flowanalysis.common.core.checker.preferences;

/**
 * Holds only constant preference keys and builders for indexed keys; every key starts with the
 * flow analysis category ID, so keys from different features never collide.
 */
public final class UFlowAnalysisPreferences
{
  /**
   * Flow analysis custom filtering category ID in test config.
   */
  public final static String FLOW_ANALYSIS_CATEGORY_ID = "com.ellelia.xtest.checker.flowanalysis";

  /**
   * Flow analysis preferences suffix.
   */
  public static final String API_SUFFIX = ".api";

  /**
   * Flow analysis preferences suffix.
   */
  public static final String APIS_SUFFIX = ".apis";

  /**
   * 'Terminators' API.
   */
  public final static String TERMINATORS = "com.ellelia.xtest.checker.flowanalysis.terminators";

  /**
   * 'Terminators' APIs.
   */
  public final static String TERMINATORS_APIS = "com.ellelia.xtest.checker.flowanalysis.terminators.apis";

  /**
   * Methods category name suffix.
   */
  public static final String TERMINATORS_METHODS_SUFFIX = ".methods";

  /**
   * Multithreading API.
   */
  public final static String MULTITHREADING_API = "com.ellelia.xtest.checker.flowanalysis.multithreading";

  /**
   * Multithreading APIs prefix.
   */
  public static final String MULTITHREADING_API_PREFIX = MULTITHREADING_API + ".api";

  /**
   * Multithreading APIs.
   */
  public final static String MULTITHREADING_APIS = "com.ellelia.xtest.checker.flowanalysis.multithreading.apis";

  /**
   * Whether flow analysis enabled.
   */
  public static final String ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".enabled";

  /**
   * Whether print-console option is selected.
   */
  public static final String PRINT_CONSOLE = FLOW_ANALYSIS_CATEGORY_ID + ".printConsole";

  /**
   * Whether show-infeasible-control-path option is selected.
   */
  public static final String SHOW_INFEASIBLE_PATHS = FLOW_ANALYSIS_CATEGORY_ID + ".showInfeasible";

  /**
   * Whether print-paths-on-console option is selected.
   */
  public static final String PRINT_PATHS_ON_CONSOLE = FLOW_ANALYSIS_CATEGORY_ID + ".printPathsOnConsole";

  /**
   * Whether 'Maximum length of control paths' option is enabled -or- disabled.
   */
  public static final String MAX_PATH_LEN_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLengthEnabled";

  /**
   * 'Maximum length of control paths' option value.
   */
  public static final String MAX_PATH_LEN = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLength";

  /**
   * Whether 'Hot spot analysis time' option is enabled -or- disabled.
   */
  public static final String HOT_SPOT_TIMEOUT_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutEnabled";

  /**
   * 'Hot spot analysis time in seconds' option value.
   */
  public static final String HOT_SPOT_TIMEOUT = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutSeconds";

  /**
   * Whether 'Maximum number of control paths' option is enabled -or- disabled.
   */
  public static final String MAX_PATHS_COUNT_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCountEnabled";

  /**
   * 'Maximum number of control paths' option value.
   */
  public static final String MAX_PATHS_COUNT = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCount";

  /**
   * Report duplicate violations option value.
   */
  public static final String DUPLICATE_VIOLATIONS_OPTION = FLOW_ANALYSIS_CATEGORY_ID + ".duplicateViolationsOption";

  /**
   * Print node processing information option value.
   */
  public static final String PRINT_NODE_PROCESSING_INFORMATION = FLOW_ANALYSIS_CATEGORY_ID + ".printNodeProcessingInformation";

  /**
   * Prevent reporting violations without origins.
   */
  public static final String CAUSELESS_REPORTING_DISABLED = FLOW_ANALYSIS_CATEGORY_ID + ".originlessReportingDisabled";

  /**
   * Prevent reporting assembly code violations.
   */
  public static final String ASSEMBLY_CODE_REPORTING_DISABLED = FLOW_ANALYSIS_CATEGORY_ID + ".assemblyReportingDisabled";

  /**
   * Memory consumption threshold value.
   */
  public static final String MEMORY_CONSUMPTION_THRESHOLD = FLOW_ANALYSIS_CATEGORY_ID + ".maxMemoryThreshold";

  /**
   * Null checking methods option value.
   */
  public static final String NULL_CHECKERS = FLOW_ANALYSIS_CATEGORY_ID + ".nullCheckers";

  /**
   * Incremental analysis prefix.
   */
  private static final String _INCREMENTAL = FLOW_ANALYSIS_CATEGORY_ID + ".incremental";

  /**
   * Incremental analysis enabled property key.
   */
  public static final String INCREMENTAL_ANALYSIS_ENABLED = _INCREMENTAL + "Enabled";

  /**
   * Incremental analysis caches optimization enabled property key.
   */
  public static final String INCREMENTAL_ANALYSIS_CACHES_OPTIMIZATION_ENABLED = _INCREMENTAL + "CachesOptimizationEnabled";

  /**
   * Incremental analysis caches optimization period property key.
   */
  public static final String INCREMENTAL_ANALYSIS_CACHES_OPTIMIZATION_PERIOD = _INCREMENTAL + "CachesOptimizationPeriod";

  /**
   * Graph swapping enabled property key.
   */
  public static final String GRAPH_SWAPPING_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".graphSwappingEnabled";

  /**
   * Methods category name suffix.
   */
  public static final String SLEEP_METHODS_SUFFIX = ".sleepMethods";

  /**
   * Methods category name suffix.
   */
  public static final String RELEASE_METHODS_SUFFIX = ".releaseMethods";

  /**
   * Methods category name suffix.
   */
  public static final String AQUIRE_METHODS_SUFFIX = ".aquireMethods";

  /**
   * Methods category name suffix.
   */
  public static final String THREAD_CREATING_FUNCTIONS_SUFFIX = ".threadCreatingFunctions";

  /**
   * Resources API.
   */
  public final static String RESOURCES_API = "com.ellelia.xtest.checker.flowanalysis.resources";

  /**
   * Methods category name suffix.
   */
  public static final String ALLOCATION_METHODS_SUFFIX = ".allocators";

  /**
   * Methods category name suffix.
   */
  public static final String CLOSE_METHODS_SUFFIX = ".closers";

  /**
   * Methods category name suffix.
   */
  public static final String CHECK_METHODS_SUFFIX = ".checkers";

  /**
   * Methods category name suffix.
   */
  public static final String SAFE_METHODS_SUFFIX = ".safeMethods";

  /**
   * Methods category name suffix.
   */
  public static final String DESTROY_LOCK_METHODS_SUFFIX = ".lockDestroyers";

  /**
   * Methods category name suffix.
   */
  public static final String CONDITION_VARIABLE_WAIT_METHODS_SUFFIX = ".condWait";

  /**
   * Resources APIs.
   */
  public final static String RESOURCES_APIS = "com.ellelia.xtest.checker.flowanalysis.resources.apis";

  /**
   * Resources APIs prefix.
   */
  public static final String RESOURCES_API_PREFIX = RESOURCES_API + ".api";

  /**
   * Methods category name suffix.
   */
  public static final String ALWAYS_ANALYZE_FUNCTIONS = ".alwaysAnalyzeFunctions";

  /**
   * Private so the class cannot be instantiated; all members are static.
   */
  private UFlowAnalysisPreferences( )
  {
    // utility class
  }

  /**
   * Builds an indexed multithreading key, for example index 2 gives
   * "com.ellelia.xtest.checker.flowanalysis.multithreading.api2.aquireMethods"; the index is
   * appended with no separator, so 1 and 12 stay distinct only because the suffix follows.
   */
  public static String getAquireMethodsPreferenceKey( int index )
  {
    // The misspelling "aquire" is part of the stored key, so changing it would stop previously
    // saved values from being read.
    return MULTITHREADING_API_PREFIX + index + AQUIRE_METHODS_SUFFIX;
  }

  /**
   * Same pattern as the other multithreading keys: prefix, then the index, then the suffix.
   */
  public static String getThreadCreatingFunctionsPreferenceKey( int index )
  {
    return MULTITHREADING_API_PREFIX + index + THREAD_CREATING_FUNCTIONS_SUFFIX;
  }

  public static String getReleaseMethodsPreferenceKey( int index )
  {
    return MULTITHREADING_API_PREFIX + index + RELEASE_METHODS_SUFFIX;
  }

  /**
   * Resource keys use the resources prefix, for example index 0 gives
   * "com.ellelia.xtest.checker.flowanalysis.resources.api0.allocators".
   */
  public static String getAllocationMethodsPreferenceKey( int index )
  {
    return RESOURCES_API_PREFIX + index + ALLOCATION_METHODS_SUFFIX;
  }

  public static String getCloseMethodsPreferenceKey( int index )
  {
    return RESOURCES_API_PREFIX + index + CLOSE_METHODS_SUFFIX;
  }

  public static String getCheckMethodsPreferenceKey( int index )
  {
    return RESOURCES_API_PREFIX + index + CHECK_METHODS_SUFFIX;
  }

  public static String getSafeMethodsPreferenceKey( int index )
  {
    return RESOURCES_API_PREFIX + index + SAFE_METHODS_SUFFIX;
  }

  public static String getSleepMethodsPreferenceKey( int index )
  {
    return MULTITHREADING_API_PREFIX + index + SLEEP_METHODS_SUFFIX;
  }

  public static String getDestroyLockMethodsPreferenceKey( int index )
  {
    return MULTITHREADING_API_PREFIX + index + DESTROY_LOCK_METHODS_SUFFIX;
  }

  public static String getConditionVariableWaitMethodsPreferenceKey( int index )
  {
    return MULTITHREADING_API_PREFIX + index + CONDITION_VARIABLE_WAIT_METHODS_SUFFIX;
  }

  /**
   * Terminator keys are built from TERMINATORS plus API_SUFFIX rather than a prefix constant, for
   * example index 1 gives "com.ellelia.xtest.checker.flowanalysis.terminators.api1.methods".
   */
  public static String getTerminatorsMethodsPreferencesKey( int index )
  {
    return TERMINATORS + API_SUFFIX + index + TERMINATORS_METHODS_SUFFIX;
  }

  /**
   * Not indexed: a single key directly under the category ID, ending in ".alwaysAnalyzeFunctions".
   */
  public static String getAlwaysAnalyzeFunctions( )
  {
    return FLOW_ANALYSIS_CATEGORY_ID + ALWAYS_ANALYZE_FUNCTIONS;
  }
}
