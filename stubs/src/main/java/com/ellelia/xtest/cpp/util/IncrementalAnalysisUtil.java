/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

/**
 * Incremental analysis utilities.
 */
public final class IncrementalAnalysisUtil {

	private IncrementalAnalysisUtil() {
	}

	/**
	 * Tells whether the up-to-date data of a source file (the keys compared on the next run to
	 * decide whether the front-end must run again) may be written after a front-end run.
	 *
	 * @param exitCode exit code of the front-end process
	 * @param context context of the run
	 * @return true only for a successful run (exit code 0); after a failed run the old data must
	 *         stay so that the front-end runs again
	 */
	public static boolean shouldUpdateUpToDateCache(int exitCode, ITestConfigurationServiceContext context) {
		return exitCode == 0;
	}
}
