/*
 * Computes exact BigInteger results for increment, decrement, plus, minus and times. Each compound
 * assignment form, such as PLUS_ASSIGN, gives the same result as its plain operator. Both
 * overloads return null when an operand is null or the operator is not one they handle.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;

import java.math.BigInteger;

public class UIntegerWrongValue {

	private UIntegerWrongValue(){
	}
	
	public static BigInteger getValue(BigInteger operand, UnaryOperator operator) {
		if (operand == null)
			return null;

		if (operator == UnaryOperator.INCREMENT)
			return operand.add(BigInteger.ONE);
		else if (operator == UnaryOperator.DECREMENT)
			return operand.subtract(BigInteger.ONE);
		return null;
	}

	public static BigInteger getValue(BigInteger left, BigInteger right, BinaryOperator operator) {
		if (left == null || right == null) {
			return null;
		} else {
			if (operator == BinaryOperator.PLUS || operator == BinaryOperator.PLUS_ASSIGN) {
				return left.add(right);
			} else if (operator == BinaryOperator.MINUS || operator == BinaryOperator.MINUS_ASSIGN) {
				return left.subtract(right);
			} else if (operator == BinaryOperator.TIMES || operator == BinaryOperator.TIMES_ASSIGN) {
				// BigInteger never wraps, so 2^40 times 2^40 stays exact at 2^80.
				return left.multiply(right);
			}
			return null;
		}
	}
	
}
