/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.string;

/**
 * Shared string constants.
 */
public interface IStringConstants {

	/** Line separator of the platform. */
	String LINE_SEPARATOR = System.lineSeparator();
}
