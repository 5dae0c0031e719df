package com.ellelia.flowanalysis.common.precondition.condition.operator;

import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;

/**
 * Type tests that are false for non-binary operators such as instanceof or throw, and for null.
 */
public class UConditionOperator {
	/**
	 * @return true if the specified {@code operator} is a {@code ==} (equal) operator
	 */
	public static boolean isConditionBinaryOperatorEqual(ConditionOperator operator) {
		// Compares the wrapped BinaryOperator rather than the wrapper, so it does not depend on
		// the static factory fields having been initialized.
		return operator instanceof ConditionBinaryOperator
				&& ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.EQUAL);
	}

	/**
	 * @return true if the specified {@code operator} is a {@code !=} (not equal) operator
	 */
	public static boolean isConditionBinaryOperatorNotEqual(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator
				&& ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.NOT_EQUAL);
	}

	/**
	 * @return true if the specified {@code operator} is a {@code -} (minus) operator
	 */
	public static boolean isConditionBinaryOperatorMinus(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator
				&& ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.MINUS);
	}

	/**
	 * @return true if the specified {@code operator} is a {@code +} (plus) operator
	 */
	public static boolean isConditionBinaryOperatorPlus(ConditionOperator operator) {
		return operator instanceof ConditionBinaryOperator
				&& ((ConditionBinaryOperator)operator).getBinaryOperator().equals(BinaryOperator.PLUS);
	}

	/**
	 * @return true if the specified {@code operator} is a binary comparison operator
	 */
	public static boolean isComparisonOperator(ConditionOperator operator) {
		// Delegates to UOperator on the wrapped operator; special operators are never comparisons.
		return operator instanceof ConditionBinaryOperator
				&& UOperator.isComparasionOperator(((ConditionBinaryOperator)operator).getBinaryOperator());
	}
}
