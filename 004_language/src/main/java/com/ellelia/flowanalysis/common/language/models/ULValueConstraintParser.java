/*
 * Parses constraint text into an ILValueConstraint tree, and on text it cannot read it logs a
 * warning and returns null. valueOf removes any leading "~" by toggling a negation flag. A fully
 * parenthesised string that contains a complex operator is split into left, operator and right
 * parts, and both sides are parsed recursively with the same flag. Any other text goes to
 * matchSimpleConstraint, which reads one operator and one value: a type min or max, a boolean,
 * null or an integer. Negation is applied through negate() on the operator, except for booleans,
 * which flip their value instead.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.models.ILValueConstraint.ILValueConstraintType;
import com.ellelia.flowanalysis.common.language.models.LValueComplexConstraint.ComplexConstraintType;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint.SimpleConstraintType;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ULValueConstraintParser {

	/**
	 * Group 1 captures the type name before the suffix, and the class also admits '|' and space,
	 * so "A B_MIN" captures "A B".
	 */
	private static final Pattern _TYPE_MIN_PATTERN = Pattern.compile("([A-Z| ]+)_MIN"); //$NON-NLS-1$
	private static final Pattern _TYPE_MAX_PATTERN = Pattern.compile("([A-Z| ]+)_MAX"); //$NON-NLS-1$
	/**
	 * The whole string must match: group 1 is the operator and group 2 the value, with only
	 * optional whitespace between them, so "<= 5" yields "<=" and "5".
	 */
	private static final Pattern _SIMPLE_CONDITION_STRING_PATTERN = Pattern.compile("^(==|!=|<=?|>=?)\\s*(-?\\d+|[A-Z| ]+_MIN|[A-Z| ]+_MAX|true|false|null)$"); //$NON-NLS-1$

	private static final String UNEXPECTED_PATTERN = "Unexpected pattern "; //$NON-NLS-1$

	public static ILValueConstraint valueOf(String constraint, boolean negated) {
		if (UString.isEmpty(constraint))
			return null;
		
		// a leading "~" negates the rest of the constraint
		if (constraint.startsWith("~")) { //$NON-NLS-1$
			// Each "~" toggles the flag, so "~~== 0" parses the same as "== 0".
			return valueOf(constraint.substring(1), !negated);
		} else if (LValueIntegerConstraint._presentation.equals(constraint)) {
			return negated ? LValueIntegerConstraint.INSTANCE_FALSE : LValueIntegerConstraint.INSTANCE_TRUE;
		}
		
		// When non-null, this holds the left text, the operator text and the right text, in that
		// order.
		String[] aChildren = matchComplexConstraint(constraint);
		if (aChildren != null) {
			ILValueConstraintType constraintType = ComplexConstraintType.Parse(aChildren[1]);
			
			// The same negation flag is passed to both sides, and the operator itself is negated
			// below.
			ILValueConstraint left = valueOf(aChildren[0], negated);
			ILValueConstraint right = valueOf(aChildren[2], negated);
			// If either side fails to parse, the whole complex constraint fails.
			if (left != null && right != null) {
				return new LValueComplexConstraint(negated ? constraintType.negate() : constraintType, left, right);
			} else {
				log(constraint);
				return null;
			}
		}	 else {
			return matchSimpleConstraint(constraint, negated);
		}
	}
	
	private static ILValueConstraint matchSimpleConstraint(String constraint,
			boolean negated) {
		Matcher m = ULValueConstraintParser._SIMPLE_CONDITION_STRING_PATTERN.matcher(constraint);
		if (m.matches()) {
			String sConstraintType = m.group(1);
			String sConstraintValue = m.group(2);
			
			if (sConstraintType == null || sConstraintValue == null) {
				log(constraint);
				return null;
			}
			ILValueConstraintType constraintType = SimpleConstraintType.Parse(sConstraintType);
			
			Matcher typeMinMatcher = ULValueConstraintParser._TYPE_MIN_PATTERN.matcher(sConstraintValue);
			if (typeMinMatcher.matches()) {
				String sTypeName = typeMinMatcher.group(1);
				return new TypeMinMaxSimpleConstraint(constraintType, sTypeName, true);
			} else {
				Matcher typeMaxMatcher = ULValueConstraintParser._TYPE_MAX_PATTERN.matcher(sConstraintValue);
				if (typeMaxMatcher.matches()) {
					String sTypeName = typeMaxMatcher.group(1);
					return new TypeMinMaxSimpleConstraint(constraintType, sTypeName, false);
				} else if (sConstraintValue.equalsIgnoreCase("true") ||
						sConstraintValue.equalsIgnoreCase("false")) {
					// Boolean.valueOf ignores case, which agrees with the equalsIgnoreCase test
					// above.
					Boolean booleanConstraint = Boolean.valueOf(sConstraintValue);
					
					// Only == and != make sense for booleans, so "< true" is logged and rejected.
					if (SimpleConstraintType.EQUAL != constraintType && 
						SimpleConstraintType.NOT_EQUAL != constraintType) {
						log(constraint);
						return null;
					}

					// For booleans, negation flips the value rather than the operator. The
					// "!=" operator flips the value too, so "!= true" gives the same result
					// as "== false".
					if (negated) {
						booleanConstraint = !booleanConstraint;
					}
					// For example, "~!= true" is flipped from true to false by the negation, then
					// back to true by "!=", which yields IS_TRUE.
					if (SimpleConstraintType.NOT_EQUAL == constraintType) {
						booleanConstraint = !booleanConstraint;
					}
					
					return booleanConstraint ? LValueBooleanConstraint.IS_TRUE : LValueBooleanConstraint.IS_FALSE;
				} else if(sConstraintValue.equalsIgnoreCase("null")) {
					if (SimpleConstraintType.EQUAL != constraintType && 
						SimpleConstraintType.NOT_EQUAL != constraintType) {
						log(constraint);
						return null;
					}
					return new LValueNullConstraint(negated ? constraintType.negate() : constraintType);
				} else {
					try {
						// BigInteger accepts an integer of any length, so large literals do not
						// overflow.
						return new LValueSimpleConstraint(negated ? constraintType.negate() : constraintType, new BigInteger(m.group(2)));
					} catch (NumberFormatException ex) {
						log(constraint);
					}
				}
			}
		}
		// This is reached when the text does not match the simple pattern.
		log(constraint);
		return null;
	}
	
	/**
	 * Counts each bracket by how much shorter the string becomes once that bracket is removed, and
	 * compares only the two totals, not their order.
	 */
	private static boolean isWellParenthesised(String s) {
		int left = s.length() - s.replace("(", "").length(); //$NON-NLS-1$ //$NON-NLS-2$
		int right = s.length() - s.replace(")", "").length(); //$NON-NLS-1$ //$NON-NLS-2$
		return left == right;
	}
	
	/**
	 * Returns null unless the text is wrapped in parentheses. The scan tries each operator
	 * occurrence from left to right and splits at the first one whose two sides are
	 * bracket-balanced. That skips operators nested inside a parenthesised operand.
	 */
	private static String[] matchComplexConstraint(String constraint) {
		if (!constraint.startsWith("(") || !constraint.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		
		for (int index = 0; ;) {
			ComplexConstraintType constraintType;
			// Integer.MAX_VALUE marks that no operator was found at or after index.
			int curIndex = Integer.MAX_VALUE;
			int len = -1;
			
			for (ComplexConstraintType constraintTypeItem : 
					ComplexConstraintType.values()) {
				int foundIndex = constraint.indexOf(constraintTypeItem.toString(), index);
				// The strict "<" means that when two operator texts start at the same index, the
				// one earlier in values() wins.
				if (foundIndex != -1 && foundIndex < curIndex) {
					curIndex = foundIndex;
					constraintType = constraintTypeItem;
					len = constraintType.toString().length();
				}
			}
			
			if (curIndex == Integer.MAX_VALUE) {
				break;
			}
			
			// Drops the outer '(' on the left side and the outer ')' on the right side.
			String sFirst = constraint.substring(1, curIndex);
			String sSecond = constraint.substring(curIndex + len, constraint.length() - 1);
			if (isWellParenthesised(sFirst) && isWellParenthesised(sSecond)) {
				return new String[] {
						sFirst,
						constraint.substring(curIndex, curIndex + len), 
						sSecond
				};
			}
			
			// Moving one position past the rejected occurrence lets the next search find the next
			// operator.
			index = curIndex + 1;			
		}
		return null;
	}

	/**
	 * Every parse failure logs the full constraint text after the fixed prefix.
	 */
	static private void log(String sConstraint) {
		Logger.INSTANCE.warn(UNEXPECTED_PATTERN + sConstraint);		
	}
	
}
