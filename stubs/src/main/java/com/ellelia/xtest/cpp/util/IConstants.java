/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

/**
 * Shared constant values.
 */
public interface IConstants {

	/** Shared empty int array. */
	int[] EMPTY_INT_ARRAY = new int[0];
}
