/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util.string;

import java.util.Collection;

/**
 * String utilities.
 */
public final class UString {

	/** Shared empty string array. */
	public static final String[] EMPTY = new String[0];

	/** Shared empty array of lines. */
	public static final String[] NO_LINES = EMPTY;

	private UString() {
	}

	/**
	 * @return true if the string is null or holds only white space
	 */
	public static boolean isEmptyStringTrimmed(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	/**
	 * Replaces every occurrence of sWhat (taken literally, not as a pattern) by sWith.
	 */
	public static String replaceAll(String s, String sWhat, String sWith) {
		if ((s == null) || (sWhat == null) || sWhat.isEmpty()) {
			return s;
		}
		return s.replace(sWhat, String.valueOf(sWith));
	}

	/**
	 * @return the strings of the collection as an array, in iteration order
	 */
	public static String[] toStringArray(Collection<String> strings) {
		if ((strings == null) || strings.isEmpty()) {
			return EMPTY;
		}
		return strings.toArray(new String[strings.size()]);
	}
}
