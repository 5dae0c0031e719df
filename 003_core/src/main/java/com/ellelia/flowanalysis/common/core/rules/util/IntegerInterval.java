/*
 * Holds a closed range of BigInteger values whose bounds are both inclusive, so equal bounds mean
 * exactly one value. Every operation compares or combines the two bounds and builds any new
 * instance through create, which does not check that low is at most high.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import java.math.BigInteger;

/**
 * Represents an integer interval, i.e. an subset of the set of integers 
 * specified by a lower and upper limit. This implementation is immutable, 
 * i.e. a method call does not modify the current instance, but creates and returns a modified copy. 
 */
public final class IntegerInterval
{
	private final BigInteger _lowValue;
	private final BigInteger _highValue;

	public static IntegerInterval create(BigInteger lowValue, BigInteger highValue)
	{
		return new IntegerInterval(lowValue, highValue);
	}

	private IntegerInterval(BigInteger lowValue, BigInteger highValue)
	{
		_lowValue = lowValue;
		_highValue = highValue;
	}

	public BigInteger getLow()
	{
		return _lowValue;
	}

	public BigInteger getHigh()
	{
		return _highValue;
	}

	/**
	 * Takes the larger low and the smaller high; if they cross, the ranges are disjoint and null
	 * is returned. For example, [1; 5] with [3; 9] gives [3; 5], and [1; 5] with [6; 9] gives
	 * null.
	 */
	public IntegerInterval intersectWith(IntegerInterval interval)
	{
		BigInteger low = _lowValue.max(interval.getLow());
		BigInteger high = _highValue.min(interval.getHigh());
		return low.compareTo(high) > 0 ? null : create(low, high);
	}

	/**
	 * Same bound test as intersectWith, without building an interval; touching ranges such as [1;
	 * 5] and [5; 9] intersect.
	 */
	public boolean intersects(IntegerInterval interval)
	{
		BigInteger max = _lowValue.max(interval.getLow());
		BigInteger min = _highValue.min(interval.getHigh());
		return max.compareTo(min) <= 0;
	}

	/**
	 * Returns the smallest interval covering both, so any gap between them is included: [1; 2] and
	 * [5; 6] give [1; 6].
	 */
	public IntegerInterval union(IntegerInterval interval)
	{
		BigInteger min = _lowValue.min(interval.getLow());
		BigInteger max = _highValue.max(interval.getHigh());
		return create(min, max);
	}

	public boolean contains(IntegerInterval interval)
	{
		return _lowValue.compareTo(interval.getLow()) <= 0 && _highValue.compareTo(interval.getHigh()) >= 0;
	}

	public boolean contains(BigInteger value)
	{
		return _lowValue.compareTo(value) <= 0 && _highValue.compareTo(value) >= 0;
	}

	/**
	 * Slot 0 holds the part below the removed range and slot 1 the part above; either is null when
	 * nothing remains on that side. For example, [0; 10] minus [3; 5] gives [0; 2] and [6; 10].
	 */
	public IntegerInterval[] subtract(IntegerInterval interval)
	{
		IntegerInterval[] aResult = new IntegerInterval[2];
		if(_lowValue.compareTo(interval.getLow()) < 0)
		{
			BigInteger lowHigh = interval.getLow().subtract(BigInteger.ONE).min(_highValue);
			aResult[0] = create(_lowValue, lowHigh);
		}
		if(interval.getHigh().compareTo(_highValue) < 0)
		{
			BigInteger highLow = interval.getHigh().add(BigInteger.ONE).max(_lowValue);
			aResult[1] = create(highLow, _highValue);
		}
		return aResult;
	}

	public IntegerInterval shift(BigInteger shift)
	{
		BigInteger lowShifted = _lowValue.add(shift);
		BigInteger highShifted = _highValue.add(shift);
		return create(lowShifted, highShifted);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !this.getClass().equals(obj.getClass())) return false;
		IntegerInterval other = (IntegerInterval)obj;
		return equals(other.getLow(), other.getHigh());
	}

	@Override
	public int hashCode()
	{
		return 37 * _lowValue.hashCode() + _highValue.hashCode();
	}

	@Override
	public String toString()
	{
		// A single-value interval prints as the bare number, such as 7; otherwise it prints as
		// [low; high].
		if(_lowValue.compareTo(_highValue) == 0) return "" + _lowValue;
		return "[" + _lowValue + "; " + _highValue + "]";
	}

	private boolean equals(BigInteger low, BigInteger high)
	{
		return _lowValue.compareTo(low) == 0 && _highValue.compareTo(high) == 0;
	}

}
