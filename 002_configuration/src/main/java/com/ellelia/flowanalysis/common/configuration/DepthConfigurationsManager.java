/*
 * Maps an analysis-depth index to one of five fixed limit pairs, returning null for any index
 * outside 0 to 4.
 */
package com.ellelia.flowanalysis.common.configuration;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;

public final class DepthConfigurationsManager {
	private DepthConfigurationsManager() {
	}

	public static AnalysisDepthConfiguration getByPosition(int position) {
		if (position >= 0 && position < _ANALYSIS_DEPTH_CONFIGURATIONS.length) {
			return _ANALYSIS_DEPTH_CONFIGURATIONS[position];
		} else {
			return null;
		}
	}

	/**
	 * Callers must handle null, for example for a depth of 5 or -1.
	 */
	public static AnalysisDepthConfiguration getCurrent(IFAPreferences properties) {
		return getByPosition(properties.getDepthOfAnalysis());
	}

	/**
	 * Ordered shallow to deep; index 3 keeps length 100 but raises the path count from 100 to
	 * 2000.
	 */
	private static final AnalysisDepthConfiguration[] _ANALYSIS_DEPTH_CONFIGURATIONS =
		new AnalysisDepthConfiguration[] {
			new AnalysisDepthConfiguration(20, 20),
			new AnalysisDepthConfiguration(40, 40),
			new AnalysisDepthConfiguration(100, 100),
			new AnalysisDepthConfiguration(100, 2000),
			new AnalysisDepthConfiguration(350, 5000)
		};
}
