/*
 * Declares string keys for flow-analysis settings, plus literal default values for the errno and
 * ctype regex settings. Every key is built by appending a dot-led suffix to
 * FLOW_ANALYSIS_CATEGORY_ID, so all keys share one namespace and remain compile-time constants
 * usable in switch cases. Only the category id itself and the four DEFAULT_VALUE constants are
 * plain literals.
 */
package com.ellelia.flowanalysis.common.configuration;

public interface ITestConfigurationConstants {
	/**
	 * Changing this prefix renames every key derived from it at once, since each is a compile-time
	 * concatenation.
	 */
	String FLOW_ANALYSIS_CATEGORY_ID = "com.ellelia.xtest.checker.flowanalysis";

	String BOOL_GRAPH_SWAPPING_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".graphSwappingEnabled";
	String GRAPH_SWAPPING_LOCATION = FLOW_ANALYSIS_CATEGORY_ID + ".graphSwappingLocation";
	String INCREMENTAL = FLOW_ANALYSIS_CATEGORY_ID + ".incremental";
	String BOOL_INCREMENTAL_ANALYSIS_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".incrementalEnabled";
	String BOOL_INCREMENTAL_CACHE_PER_FILE_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".incrementalCachesPerFileEnabled";
	String BOOL_INCREMENTAL_CACHES_OPTIMIZATION_ENABLED = FLOW_ANALYSIS_CATEGORY_ID +
		".incrementalCachesOptimizationEnabled";
	String INT_INCREMENTAL_CACHES_OPTIMIZATION_PERIOD = FLOW_ANALYSIS_CATEGORY_ID +
		".incrementalCachesOptimizationPeriod";

	/**
	 * Path count and path length each come as an enabled key plus a separate value key.
	 */
	String BOOL_MAX_PATHS_COUNT_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCountEnabled";
	String INT_MAX_PATHS_COUNT = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathsCount";
	String BOOL_MAX_PATH_LEN_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLengthEnabled";
	String INT_MAX_PATH_LENGTH = FLOW_ANALYSIS_CATEGORY_ID + ".maxPathLength";

	String HOTSPOT_TIMEOUT_STRATEGY = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutStrategy";
	String INT_HOTSPOT_TIMEOUT_TIME = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutSeconds";
	String INT_HOTSPOT_TIMEOUT_TICKS = FLOW_ANALYSIS_CATEGORY_ID + ".hotSpotTimeoutTicks";
	String INT_HOTSPOT_TIMEOUT_VALIDATION_PART = FLOW_ANALYSIS_CATEGORY_ID +
		".hotSpotTimeoutValidationPartPercents";

	String BOOL_SHOW_INFEASIBLE_PATHS = FLOW_ANALYSIS_CATEGORY_ID + ".showInfeasible";

	String BOOL_ALWAYS_ENTER_INTO_LOOP = FLOW_ANALYSIS_CATEGORY_ID + ".alwaysEnterIntoLoop";

	String BOOL_ASSEMBLY_CODE_REPORTING_DISABLED = FLOW_ANALYSIS_CATEGORY_ID + ".assemblyReportingDisabled";
	/**
	 * The suffix says originless while the constant says causeless; renaming the constant leaves
	 * the key string unchanged, and changing the suffix changes the key.
	 */
	String BOOL_CAUSELESS_REPORTING_DISABLED = FLOW_ANALYSIS_CATEGORY_ID + ".originlessReportingDisabled";

	String BOOL_RULES_MERGE_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".rulesMergeEnabled";
	String BOOL_REPORT_ONE_VIOLATION_PER_POINT = FLOW_ANALYSIS_CATEGORY_ID + ".oneViolationPerPoint";

	String DEPTH_OF_ANALYSIS = FLOW_ANALYSIS_CATEGORY_ID + ".depthOfAnalysis";
	String BOOL_RUN_ALL_RULES = FLOW_ANALYSIS_CATEGORY_ID + ".runAllRules";

	String BOOL_JAVA_PARALLEL_GRAPH_BUIDLING = FLOW_ANALYSIS_CATEGORY_ID + ".javaParallelGraphBuilding";
	String BOOL_ENTER_MULTIPLE_CFG = FLOW_ANALYSIS_CATEGORY_ID + ".enterMultipleCfg";
	/**
	 * This key and ERRNO_FUNCTION_REGEX each have a companion DEFAULT_VALUE constant below that
	 * holds a literal pattern rather than a key.
	 */
	String ERRNO_VARIABLE_REGEX = FLOW_ANALYSIS_CATEGORY_ID + ".errnoVariableRegex";
	String MAX_NUMBER_OF_ARRAY_ELEMENTS_IN_INITIALIZER = FLOW_ANALYSIS_CATEGORY_ID
		+ ".maxNumberOfArrayElementsInInitializer";
	String MAX_NUMBER_OF_ARRAY_ELEMENTS_IN_FAKE_VALUE_PROVIDER = FLOW_ANALYSIS_CATEGORY_ID
		+ ".maxNumberOfArrayElementsInFakeValueProvider";
	
	String BOOL_ASSERTS_ENABLED = FLOW_ANALYSIS_CATEGORY_ID + ".assertsEnabled";
	
	/**
	 * An alternation of five names separated by |; adding a variable name means appending |name,
	 * and whether partial matches count depends on how the caller applies the pattern.
	 */
	String ERRNO_VARIABLE_REGEX_DEFAULT_VALUE = "errno|_errno|__errno|__iar_Errno|_Errno";
	String ERRNO_FUNCTION_REGEX = FLOW_ANALYSIS_CATEGORY_ID + ".errnoFunctionRegex";
	/**
	 * Three literals joined at compile time into one pattern of fourteen alternatives; each
	 * continuation line must start with | or the last name of one line fuses with the first name
	 * of the next.
	 */
	String ERRNO_FUNCTION_REGEX_DEFAULT_VALUE = "_errno|__errno|__gh_errno_ptr|__errno_location|__aeabi_errno_addr"
		+ "|__get_errno_ptr|__rxabi_errno_addr|__rt_errno_addr|___errno|_Geterrno|cyg_error_get_errno_p|_GetErrno"
		+ "|_ST_errno|__c6xabi_errno_addr";

	/**
	 * Same key-plus-literal-default pairing as errno, here for ctype functions and, below, a ctype
	 * variable.
	 */
	String CTYPE_GCC_FUNCTION_REGEX = FLOW_ANALYSIS_CATEGORY_ID + ".ctypeGccFunctionRegex";
	String CTYPE_GCC_FUNCTION_DEFAULT_VALUE = "__locale_ctype_ptr|__ctype_b_loc";
	
	String CTYPE_GCC_VARIABLE_REGEX = FLOW_ANALYSIS_CATEGORY_ID + ".ctypeGccVariableRegex";
	/**
	 * A single name with no |, still a one-alternative pattern.
	 */
	String CTYPE_GCC_VARIABLE_DEFAULT_VALUE = "__ctype_ptr__";
	
	String BOOL_CONSIDER_NORETURN_FUNCTIONS_TERMINATORS =
		FLOW_ANALYSIS_CATEGORY_ID + ".considerNoreturnFunctionsTerminators";
	
	String BOOL_SHOW_ALL_RULE_PARAMETERS = FLOW_ANALYSIS_CATEGORY_ID + ".showAllParameters";
	
	String GENERATE_CFGS_FOR_FILES = FLOW_ANALYSIS_CATEGORY_ID + ".generateCfgsForFiles";
	String GENERATE_CFGS_FOR_METHODS = FLOW_ANALYSIS_CATEGORY_ID + ".generateCfgsForMethods";
	
	/*
	 * Enable/Disable displaying of problems severed as ANALYZER_SETUP_PROBLEM_TYPE
	 */
	String BOOL_SHOW_GRAPH_FAILS_AS_SETUP_PROBLEMS = FLOW_ANALYSIS_CATEGORY_ID
			+ ".showGraphFailsAsSetupProblems";
	
	String TAINTED_PARAMETERS_ANNOTATIONS = 
			FLOW_ANALYSIS_CATEGORY_ID + ".taintedParametersAnnotations";
	String TAINTED_PARAMETERS_METHOD_ANNOTATIONS = 
			FLOW_ANALYSIS_CATEGORY_ID + ".taintedParametersMethodAnnotations";
	
	/*
	 * Comma separated list of regexes. Just like for method reporting, for every path which violates the rule if it
	 * matches any of given regex it will be reported.
	 */
	String IMPOSSIBLE_PATHS = FLOW_ANALYSIS_CATEGORY_ID + ".impossiblePaths";
	
	/*
	 * Limits for iterations
	 */
	String LOOPS_ITERATION_LIMITS = FLOW_ANALYSIS_CATEGORY_ID + ".iterationLimits";
	
	String LOOPS_ELEMENT_LIMITS = FLOW_ANALYSIS_CATEGORY_ID + ".elementLimits";
	
	/**
	 * The key is split across two lines; the suffix stays one string, with no space inserted at
	 * the break.
	 */
	String LOOPS_SIMPLE_LOOP_ITERATOR_CAN_BE_DEFINED_OUTSIDE_LOOP = FLOW_ANALYSIS_CATEGORY_ID +
	".simpleLoopIteratorCanBeDefinedOutsideLoop";
	
	String LOOPS_SIMPLE_LOOP_HAS_SIMPLE_BODY = FLOW_ANALYSIS_CATEGORY_ID + ".simpleLoopHasSimpleLoopBody";

	String LOOPS_SIMPLE_LOOP_IS_LIMITED_BY_CONST_VALUE = FLOW_ANALYSIS_CATEGORY_ID +
	".simpleLoopIsLimitedByConstValue";
}
