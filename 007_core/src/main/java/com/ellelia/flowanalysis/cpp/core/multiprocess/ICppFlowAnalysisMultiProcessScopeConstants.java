package com.ellelia.flowanalysis.cpp.core.multiprocess;

/**
 * One-letter prefixes start each scope line; "P" is checked before "S" when reading.
 */
public interface ICppFlowAnalysisMultiProcessScopeConstants {

	/** Header prefix */
	final String HEADER_PREFIX = "H";
	/** Source prefix */
	final String SOURCE_PREFIX = "S";
	/** Project source prefix */
	final String PROJECT_SOURCE_PREFIX = "P";
	/** Separator */
	final String SEPARATOR = ";";
}
