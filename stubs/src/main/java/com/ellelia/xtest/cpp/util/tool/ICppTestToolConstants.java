/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.tool;

/**
 * Constants describing the host tool.
 */
public interface ICppTestToolConstants {

	/**
	 * Version of the tool; it keys caches written by the tool, so data written by another version
	 * is not reused.
	 */
	String CPPTEST_TOOL_VERSION = "10.0"; //$NON-NLS-1$
}
