/*
 * Immutable pair of path limits, a maximum path length and a maximum path count, set once at
 * construction.
 */
package com.ellelia.flowanalysis.common.configuration;

/** Configuration parameters for symbolic execution engines */
public final class AnalysisDepthConfiguration {
	private final int _maxPathLength;
	private final int _maxPathsCount;

	/**
	 * Package-private, so instances come only from this package.
	 */
	AnalysisDepthConfiguration(int maxPathLength, int maxPathsCount) {
		_maxPathLength = maxPathLength;
		_maxPathsCount = maxPathsCount;
	}

	public int getMaxPathLength() {
		return _maxPathLength;
	}

	public int getMaxPathsCount() {
		return _maxPathsCount;
	}
}
