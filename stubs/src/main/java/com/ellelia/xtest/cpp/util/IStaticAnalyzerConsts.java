/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.cpp.util.options.CppOption;

/**
 * Options of the compiler front-end driver used by static analysis.
 */
public interface IStaticAnalyzerConsts {

	/** Turns the coverage analysis of the front-end driver on or off. */
	CppOption OPT_RUN_COVERAGE_ANALYSIS =
		new CppOption("-run-coverage-analysis=={0}", "cpptestcc.runCoverageAnalysis {0}"); //$NON-NLS-1$ //$NON-NLS-2$
}
