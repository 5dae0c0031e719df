/*
 * Maps a condition operator to a precedence rank from 1 to 12, lower meaning tighter binding,
 * following the section numbers noted beside each branch; ConditionOperator.compareTo compares
 * these ranks. Binary wrappers are matched through their BinaryOperator, by list membership,
 * instanceof or equals, while the factory's instanceof and throw operators are matched against its
 * static fields. Any operator matching no branch raises an exception.
 */
package com.ellelia.flowanalysis.common.precondition.condition.operator;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Precedence rank of value operator. The operators have been shown in ISO8x2 manner.<br/>
 * The lower value from precedence rank means that the operator has a higher precedence<br/>
 * and wrapping of the operator in parentheses is less likely.
 */
public class UConditionOperatorPrecedenceRank {
	/**
	 * @see ISO8x2 - 6.5.5 Multiplicative operators (* / %)
	 */
	private static final List<BinaryOperator> _MULTIPLICATIVE_OPERATORS = new ArrayList<>();
	/**
	 * @see ISO8x2 - 6.5.6 Additive operators (+/-)
	 */
	private static final List<BinaryOperator> _ADDITIVE_OPERATORS = new ArrayList<>();
	/**
	 * @see ISO8x2 - 6.5.7 Bitwise shift operators (&lt;&lt;/&gt;&gt;)
	 */
	private static final List<BinaryOperator> _SHIFT_OPERATORS = new ArrayList<>();
	/**
	 * @see ISO8x2 - 6.5.9 Equality operators (==/!=)
	 */
	private static final List<BinaryOperator> _EQUALITY_OPERATORS = new ArrayList<>();

	static {
		// 6.5.5
		_MULTIPLICATIVE_OPERATORS.add(BinaryOperator.TIMES);
		_MULTIPLICATIVE_OPERATORS.add(BinaryOperator.DIVIDE);
		_MULTIPLICATIVE_OPERATORS.add(BinaryOperator.REMAINDER);

		// 6.5.6
		_ADDITIVE_OPERATORS.add(BinaryOperator.PLUS);
		_ADDITIVE_OPERATORS.add(BinaryOperator.MINUS);

		// 6.5.7
		_SHIFT_OPERATORS.add(BinaryOperator.RIGHT_SHIFT_SIGNED);
		_SHIFT_OPERATORS.add(BinaryOperator.RIGHT_SHIFT_UNSIGNED);
		_SHIFT_OPERATORS.add(BinaryOperator.LEFT_SHIFT);

		// 6.5.9
		_EQUALITY_OPERATORS.add(BinaryOperator.NOT_EQUAL);
		_EQUALITY_OPERATORS.add(BinaryOperator.EQUAL);
	}

	/**
	 * A non-binary operator gives a null binOperator, which no list contains and no equals
	 * matches, so it falls through to the checks against the factory's fields; those fields are
	 * dereferenced once the first three branches miss, so ConditionOperatorFactory.init must have
	 * run. Example: the factory's EQUAL ranks 5 and PLUS ranks 2, so EQUAL.compareTo(PLUS) is
	 * positive.
	 */
	public static int getRank(ConditionOperator operator) {
		BinaryOperator binOperator = operator instanceof ConditionBinaryOperator
				? ((ConditionBinaryOperator)operator).getBinaryOperator()
				: null;

		if(contains(_MULTIPLICATIVE_OPERATORS, binOperator)) {
			return 1;
		}
		else if(contains(_ADDITIVE_OPERATORS, binOperator)) {
			return 2;
		}
		else if(contains(_SHIFT_OPERATORS, binOperator)) {
			return 3;
		}
		else if(binOperator instanceof InequalityOperator
				|| ConditionOperatorFactory.INSTANCEOF.equals(operator)
				|| ConditionOperatorFactory.NOT_INSTANCEOF.equals(operator)) {
			// 6.5.8
			return 4;
		}
		else if(contains(_EQUALITY_OPERATORS, binOperator)) {
			return 5;
		}
		else if (BinaryOperator.AND.equals(binOperator)) {
			// 6.5.10
			return 6;
		}
		else if (BinaryOperator.XOR.equals(binOperator)) {
			// 6.5.11
			return 7;
		}
		else if (BinaryOperator.OR.equals(binOperator)) {
			// 6.5.12
			return 8;
		}
		else if (BinaryOperator.CONDITIONAL_AND.equals(binOperator)) {
			// 6.5.13
			return 9;
		}
		else if (BinaryOperator.CONDITIONAL_OR.equals(binOperator)) {
			// 6.5.14
			return 10;
		}
		else if (binOperator instanceof BinaryOperator.AssignOperator) {
			// 6.5.17
			return 11;
		}
		else if (ConditionOperatorFactory.THROW.equals(operator)
				|| ConditionOperatorFactory.NOT_THROW.equals(operator)) {
			// Throw and not-throw rank below assignment, making them the loosest binding operators
			// here.
			return 12;
		}
		else {
			// Reached by a binary wrapper of an operator absent from every branch, or by a
			// ConditionOperator that is not one of the factory's four non-binary fields.
			throw new ParasoftRuntimeException("Unsupported operator: " + operator.getPresentation()); //$NON-NLS-1$
		}
	}

	/**
	 * Objects.equals lets a null operator be tested without error; it matches no list entry and
	 * returns false.
	 */
	private static boolean contains(List<BinaryOperator> operators, BinaryOperator operator) {
		return operators.stream().anyMatch(e -> Objects.equals(e, operator));
	}
}
