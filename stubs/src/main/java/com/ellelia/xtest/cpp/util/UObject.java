/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

/**
 * Object utilities.
 */
public final class UObject {

	private UObject() {
	}

	/**
	 * @return true if both are null or the first equals the second
	 */
	public static boolean equals(Object first, Object second) {
		if (first == second) {
			return true;
		}
		return (first != null) && first.equals(second);
	}
}
