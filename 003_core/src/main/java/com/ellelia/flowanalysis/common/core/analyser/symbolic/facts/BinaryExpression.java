/*
 * Holds the two operands of a binary fact's expression and provides static helpers that locate its
 * unknown operand and its constant operand. Built through create, an expression always has at
 * least one UnknownValue operand. The operand array from NAryExpression is shared, so swap and the
 * two setters, visible only inside this package, change the expression in place for replacers such
 * as ArithmeticFactValueReplacer. Every lookup prefers the first operand when both operands
 * qualify.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;

public final class BinaryExpression extends NAryExpression {

	/**
	 * All three constructors store the operator after stripAssignment; they differ only in which
	 * parameter is typed UnknownValue.
	 */
	public BinaryExpression(BinaryOperator operator, UnknownValue firstOperand, Value secondValue) {
		super(operator.stripAssignment(), firstOperand, secondValue);
	}

	public BinaryExpression(BinaryOperator operator, Value firstOperand, UnknownValue secondValue) {
		super(operator.stripAssignment(), firstOperand, secondValue);
	}

	public BinaryExpression(BinaryOperator operator, Value firstOperand, Value secondValue) {
		super(operator.stripAssignment(), firstOperand, secondValue);
	}

	public Value getFirstOperand() {
		return getOperands()[0];
	}

	public Value getSecondOperand() {
		return getOperands()[1];
	}

	@Override
	public BinaryOperator getOperator() {
		return (BinaryOperator) super.getOperator();
	}

	/**
	 * The operands are exchanged in place while the operator stays the same, so for a
	 * non-commutative operator such as MINUS the expression's meaning changes unless the caller
	 * accounts for it.
	 */
	void swap() {
		Value[] operands = getOperands();
		Value tmp = operands[0];
		operands[0] = operands[1];
		operands[1] = tmp;
	}

	void setFirstOperand(Value operand) {
		getOperands()[0] = operand;
	}

	void setSecondOperand(Value operand) {
		getOperands()[1] = operand;
	}

	/**
	 * Returns new {@link BinaryExpression} if either operand1 or operand2 is an
	 * {@link UnknownValue}. Otherwise returns null.
	 */
	public static BinaryExpression create(BinaryOperator binaryOperator, Value operand1, Value operand2) {
		// The first operand is checked first; when both values are known, null is returned and
		// callers must handle it.
		if (operand1 instanceof UnknownValue) {
			return new BinaryExpression(binaryOperator, (UnknownValue) operand1, operand2);
		} else if (operand2 instanceof UnknownValue) {
			return new BinaryExpression(binaryOperator, operand1, (UnknownValue) operand2);
		} else {
			return null;
		}
	}

	public static UnknownValue getFirstUnknownValue(BinaryExpression expression) {
		Value[] operands = expression.getOperands();
		if (operands[0] instanceof UnknownValue) {
			return (UnknownValue) operands[0];
		}
		// At least one operand must be unknown: when the first is not, the second is cast without
		// a check, and a ClassCastException follows if it is not an UnknownValue either.
		return (UnknownValue) operands[1];
	}

	/**
	 * Returns null when neither operand is an IntegerConstant.
	 */
	public static IntegerConstant getFirstIntegerConstant(BinaryExpression expression) {
		Value[] operands = expression.getOperands();
		if (operands[0] instanceof IntegerConstant) {
			return (IntegerConstant) operands[0];
		} else if (operands[1] instanceof IntegerConstant) {
			return (IntegerConstant) operands[1];
		} else {
			return null;
		}
	}

	public static NumericConstant getFirstNumericConstant(BinaryExpression expression) {
		Value[] operands = expression.getOperands();
		if (operands[0] instanceof NumericConstant) {
			return (NumericConstant) operands[0];
		} else if (operands[1] instanceof NumericConstant) {
			return (NumericConstant) operands[1];
		} else {
			return null;
		}
	}

	/**
	 * The same precondition applies as for getFirstUnknownValue; when both operands are unknown,
	 * the first becomes the unknown operand and the second the opposite operand.
	 */
	public static OperandsPair getOperandsPair(BinaryExpression expression) {
		Value[] operands = expression.getOperands();
		if (operands[0] instanceof UnknownValue) {
			return new OperandsPair(((UnknownValue) operands[0]), operands[1]);
		} else {
			return new OperandsPair ((UnknownValue) operands[1], operands[0]);
		}
	}

	/**
	 * Immutable pairing of the unknown operand with the other operand, whatever kind of value that
	 * is.
	 */
	public static final class OperandsPair {
		private final UnknownValue _unknownValueOperand;
		private final Value _oppositeOperand;

		OperandsPair(UnknownValue unknownValueOperand, Value oppositeOperand) {
			_unknownValueOperand = unknownValueOperand;
			_oppositeOperand = oppositeOperand;
		}

		public UnknownValue getUnknownValueOperand() {
			return _unknownValueOperand;
		}

		public Value getOppositeOperand() {
			return _oppositeOperand;
		}
	}
}
