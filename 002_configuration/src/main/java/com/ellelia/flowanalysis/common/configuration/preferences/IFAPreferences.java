/*
 * Read-only access to core flow-analysis preferences: analysis depth, hot-spot timeout, path
 * limits and reporting switches.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

public interface IFAPreferences {
	/**
	 * DepthConfigurationsManager.getCurrent looks this up; only 0 to 4 yield a configuration.
	 */
	int getDepthOfAnalysis();

	int getHotSpotTimeoutTimeValue();

	int getHotSpotTimeoutTicksValue();

	int getHotSpotTimeoutValidationPart();

	int getMaxPathLength();

	int getMaxPathsCount();

	boolean isAssemblyCodeReportingDisabled();

	boolean isCauselessReportingDisabled();

	boolean reportOneViolationPerPoint();

	String getHotSpotTimeoutStrategy();

	boolean isShowInfeasiblePaths();

	boolean isRulesMergeEnabled();

}
