package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;

import java.math.BigInteger;

/**
 * Common utility for dumping an index variable and its current interval values.
 */
public class IntervalDumper {

	protected IntervalDumper() {
	}

	/**
	 * Returns a string representation for a variable in a given interval.
	 * 
	 * @param interval the interval.
	 * @param sValue the variable.
	 * @return the string representation.
	 */
	public String dumpValue(IntegerInterval interval, String sValue) {
		// A non-empty name gets a trailing space so an operator can follow it directly. An empty
		// name stays empty, so the result starts with the operator.
		sValue = addSpace(sValue);
		// Single-point intervals are checked first, so a bounded interval with low equal to high
		// is printed as an equality rather than a range.
		if (UIntegerInterval.containsOneElement(interval)) {
			return dumpConstant(interval, dumpIndexVariable(sValue));
		} else if (UIntegerInterval.isUpperBoundInfinity(interval)) {
			if (UIntegerInterval.isLowerBoundInfinity(interval)) {
				// Both bounds are infinite, so there is nothing to compare against. The default
				// dumper prints nothing here, while INFINITE_INTERVAL_DUMPER prints the name.
				return dumpInfiniteIndexVariable(sValue);
			} else { //low <= x
				StringBuilder sb = new StringBuilder(dumpIndexVariable(sValue));
				insertOperator(sb, InequalityOperator.GREATER_THAN_OR_EQUAL);
				sb.append(interval.getLow());
				//return low <= x
				return sb.toString();
			}
		} else {
			StringBuilder sb = new StringBuilder();

			if (!UIntegerInterval.isLowerBoundInfinity(interval)) {
				// The lower bound comes first, giving "<low> <op> x <op> <high>". sValue already
				// ends with a space from addSpace.
				sb.append(interval.getLow()).append(" ");
				insertOperator(sb, InequalityOperator.LESS_THAN_OR_EQUAL);
				sb.append(sValue);
			} else
				sb.append(dumpIndexVariable(sValue));
			insertOperator(sb, InequalityOperator.LESS_THAN_OR_EQUAL);
			sb.append(interval.getHigh());
			//return low <= x <= high, or x <= high
			return sb.toString();
		}
	}

	/**
	 * Returns a string representation for an index variable for the finite intervals.
	 * By default returns a string representing the variable itself.
	 * 
	 * @param sIndex the index variable.
	 * @return the string representation.
	 */
	public String dumpIndexVariable(String sIndex) {
		return sIndex;
	}

	/**
	 * Returns a string representation for an index variable for the infinite intervals.
	 * By default returns an empty string.
	 * 
	 * @param sIndex the index variable.
	 * @return the string representation.
	 */
	public String dumpInfiniteIndexVariable(String sIndex) {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns a string representation for an index variable and its divided intervals.
	 * 
	 * @param aBoundIntervals the divided array of intervals; [0] is
	 *            the low interval and [1] is the high one.
	 * @param sValue recognized index variable.
	 * @return the string representation. 
	 */
	public String dumpValue(IntegerInterval[] aBoundIntervals, String sValue) {
		// The hook runs before addSpace, so the spacing applies to whatever dumpIndexVariable
		// returns.
		sValue = addSpace(dumpIndexVariable(sValue));
		boolean bFirstExists = aBoundIntervals[0] != null;
		boolean bSecondExists = aBoundIntervals[1] != null;
		if (!bFirstExists) {
			if (!bSecondExists) {
				// With neither side present, only the name is returned, including its trailing
				// space if it is non-empty.
				return sValue;
			} else { //no low, but we have high
				if (UIntegerInterval.containsOneElement(aBoundIntervals[1])) {
					return dumpConstant(aBoundIntervals[1], sValue);
				}
			}
		} else {
			// The equality form is used only when there is a single side. With both sides present,
			// a point interval still goes through the general path below.
			if (!bSecondExists && UIntegerInterval.containsOneElement(aBoundIntervals[0])) {
				return dumpConstant(aBoundIntervals[0], sValue);
			}
		}
		StringBuilder sb = new StringBuilder(sValue);
		if (bFirstExists) {
			// The low interval is described by its upper end and the high interval by its lower
			// end. An infinite end is skipped, so only the name may remain.
			insertLowIntervalDump(sb, aBoundIntervals[0].getHigh());
		}
		if (bSecondExists) {
			if (bFirstExists) {
				// The name is repeated so each alternative reads as a full condition, for example
				// "x <op> a or x <op> b".
				sb.append(" or "); //$NON-NLS-1$
				sb.append(sValue);
			}
			insertHighIntervalDump(sb, aBoundIntervals[1].getLow());
		}
		return sb.toString();
	}

	/**
	 * Returns the equals operator. This method may be overridden if the underlying language has different equals operator, like '='.
	 * 
	 * @return the equals operator.
	 */
	protected Operator getEqualsOperator() {
		return BinaryOperator.EQUAL;
	}

	/**
	 * Returns a representation for the variable (addition to its value is not needed
	 * in this case, because variable represents a constant value).
	 * 
	 * @param interval interval that has one element.
	 * @param sValue the variable String.
	 * @return the representation.
	 */
	protected String dumpConstant(IntegerInterval interval, String sValue) {
		StringBuilder sb = new StringBuilder(sValue);
		insertOperator(sb, getEqualsOperator());
		// For a single element low equals high, so either bound gives the constant.
		sb.append(interval.getLow());
		return sb.toString();
	}

	private static void insertLowIntervalDump(StringBuilder sb, BigInteger bound) {
		if (UIntegerInterval.MINUS_INFINITY.equals(bound)) {
			return;
		} else {
			insertOperator(sb, InequalityOperator.LESS_THAN_OR_EQUAL);
			sb.append(bound);
		}
	}

	private static void insertHighIntervalDump(StringBuilder sb, BigInteger bound) {
		if (UIntegerInterval.PLUS_INFINITY.equals(bound)) {
			return;
		} else {
			insertOperator(sb, InequalityOperator.GREATER_THAN_OR_EQUAL);
			sb.append(bound);
		}
	}

	private static String addSpace(String sValue) {
		if (sValue.length() > 0) {
			sValue += " "; //$NON-NLS-1$
		}
		return sValue;
	}

	private static void insertOperator(StringBuilder sb, Operator operator) {
		sb.append(operator);
		sb.append(" "); //$NON-NLS-1$
	}

	public final static IntervalDumper FINITE_INTERVAL_DUMPER = new IntervalDumper();

	/**
	 * Unlike FINITE_INTERVAL_DUMPER, this instance names the variable even when both bounds are
	 * infinite.
	 */
	public final static IntervalDumper INFINITE_INTERVAL_DUMPER = new IntervalDumper() {

		@Override
		public String dumpInfiniteIndexVariable(String sIndex) {
			return dumpIndexVariable(sIndex);
		}

	};

}
