/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

/**
 * A closed range of int values, both ends included.
 */
public final class IntRange {

	/** Shared empty array of ranges. */
	public static final IntRange[] EMPTY = new IntRange[0];

	private final int _start;
	private final int _end;

	/**
	 * @param start first value of the range
	 * @param end last value of the range
	 */
	public IntRange(int start, int end) {
		_start = start;
		_end = end;
	}

	/**
	 * @return true if start &lt;= value &lt;= end
	 */
	public boolean contains(int value) {
		return (value >= _start) && (value <= _end);
	}
}
