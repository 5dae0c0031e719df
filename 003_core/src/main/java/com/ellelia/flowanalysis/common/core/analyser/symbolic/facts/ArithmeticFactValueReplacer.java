/*
 * Propagates new values into a binary fact of the form lhs == a op b whose operator is arithmetic
 * or bitwise. When the lhs becomes known, replaceLeftHandSide either solves for the unknown
 * operand or splits a boolean bitwise fact into plain equalities. When an operand becomes known,
 * replaceOperandValue evaluates the expression once both operands are constants and equates the
 * lhs with the result. Derived equalities are collected in the Modifications held as
 * _replacements, and facts that are used up or can't be evaluated are flagged with
 * setShouldBeRemoved. Unless an earlier branch has returned, each replacement ends with
 * checkAddingZero, which looks for the A == A + x pattern.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.math.BigInteger;

/**
 * Specializes the binary fact replacer for arithmetic and bitwise operators; the fact's expression
 * is mutated in place through BinaryExpression's package-private setters.
 */
public class ArithmeticFactValueReplacer extends BinaryExpressionFactValueReplacer {

	protected ArithmeticFactValueReplacer(Modifications replacements, BinaryExpressionFact fact, ISimulationContext context) {
		super(replacements, fact, context);
	}

	// A == A + x (or A == A - x, or A == x + A) means the unknown operand x is 0
	private void checkAddingZero() {
		BinaryExpression expression = getFact().getExpression();
		Value[] operands = expression.getOperands();
		BinaryOperator operator = expression.getOperator();

		if (operator == BinaryOperator.PLUS || operator == BinaryOperator.MINUS) {
			if (getFact().getLeftHandSide().equals(operands[0]) && operands[1] instanceof UnknownValue) {
				// This zero equality is recorded directly against the simulation context, not into
				// _replacements like the other equalities in this class.
				USimulationStateMerging.setEquals(operands[1], UConstant.get(BigInteger.ZERO, getContext().getLanguageDialect()), getContext());
			}
		}
		// Only PLUS is checked with the lhs in the second position, because A == x - A does not
		// imply that x is 0.
		if (operator == BinaryOperator.PLUS) {
			if (getFact().getLeftHandSide().equals(operands[1]) && operands[0] instanceof UnknownValue) {
				USimulationStateMerging.setEquals(operands[0], UConstant.get(BigInteger.ZERO, getContext().getLanguageDialect()), getContext());
			}
		}
	}

	@Override
	protected void replaceLeftHandSide(Value newValue) {
		BinaryExpression expression = getFact().getExpression();
		BinaryOperator operator = expression.getOperator();
		BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair(expression);
		Value[] operands = expression.getOperands();

		// Handle the case when fact is "1*i==0"
		if (newValue instanceof NumericConstant) {
			NumericConstant numericConstant = BinaryExpression.getFirstNumericConstant(expression);
			if (numericConstant != null) {
				NumericConstant lhsConstant = (NumericConstant) newValue;
				// With division, one operand value can't be derived: under integer division, lhs
				// == x / 2 with lhs 3 holds for both 6 and 7, so only the lhs is stored.
				if (operator == BinaryOperator.DIVIDE) {
					getFact().setLeftHandSide(newValue);
					return;
				}
				// Operators that have no arithmetic inverse likewise only record the new lhs.
				if (operator.invertArithmeticOperator() == null) {
					getFact().setLeftHandSide(newValue);
					return;
				}
				Value evaluatedValue = null;
				// The constant's position decides which operand is solved for: lhs == 3 + x
				// computes the second operand and lhs == x + 3 the first; with lhs set to 10,
				// either case asks the operator for x from 10 and 3.
				if (operands[0] instanceof NumericConstant) {
					evaluatedValue = operator.evaluateSecondOperand(lhsConstant, numericConstant);
				}
				if (operands[1] instanceof NumericConstant) {
					evaluatedValue = operator.evaluateFirstOperand(lhsConstant, numericConstant);
				}
				// A null evaluation does not return here and falls through to the generic handling
				// below.
				if (evaluatedValue != null) {
					addReplacement(operandsPair.getUnknownValueOperand(), evaluatedValue);
					return;
				}
			}
		}
		UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
		Value oppositeOperand = operandsPair.getOppositeOperand();

		// For boolean bitwise facts, a known lhs can fix both operands, and the fact is then
		// replaced by equalities and dropped.
		if (newValue instanceof BooleanConstant && UOperator.isAnyOf(operator, UOperator.BITWISE)) {
			BooleanConstant lhs = (BooleanConstant) newValue;
			if (UOperator.isAnyOf(operator, UOperator.XOR)) {
				setShouldBeRemoved();
				if (lhs.isTrue()) {
					// lhs == true if only one operand of xor is true (false in second)
					getContext().getSimulationState().assertNotEquality(getContext(), unknownValueOperand, oppositeOperand, _replacements);
				} else {
					// lhs == false when both operands of xor are equal
					USimulationStateMerging.setEquals(oppositeOperand, unknownValueOperand, _replacements);
				}
				return;
			} else if (lhs.isTrue() == UOperator.isAnyOf(operator, UOperator.AND)) {
				USimulationStateMerging.setEquals(newValue, unknownValueOperand, _replacements);
				USimulationStateMerging.setEquals(newValue, oppositeOperand, _replacements);
				setShouldBeRemoved();
				return;
			}
		}

		// Otherwise the fact is kept with its new lhs, which may now match an operand and reveal a
		// zero addend.
		getFact().setLeftHandSide(newValue);
		checkAddingZero();
	}

	@Override
	protected void replaceOperandValue(boolean isFirstOperand, Value newValue) {
		BinaryExpression expression = getFact().getExpression();
		BinaryOperator operator = expression.getOperator();
		// When the new first operand equals the second, x XOR x gives false and any other bitwise
		// operator gives the operand itself.
		if (isFirstOperand){
			Value second = expression.getSecondOperand();
			if (second.equals(newValue) && UOperator.isAnyOf(operator, UOperator.BITWISE)) {
				if (UOperator.isAnyOf(operator, UOperator.XOR)) {
					USimulationStateMerging.setEquals(getFact().getLeftHandSide(), UConstant.getLogicalConstant(getFact().getLhsType(), false),
							_replacements);
				} else {
					USimulationStateMerging.setEquals(getFact().getLeftHandSide(), newValue, _replacements);
				}
				// The fact is flagged for removal here, but the evaluation chain below still runs.
				setShouldBeRemoved();
			}
			// When both operands are numeric constants, the expression is evaluated and the lhs is
			// equated with the result.
			if (newValue instanceof NumericConstant && second instanceof NumericConstant) {
				replaceNumericConstant((NumericConstant) newValue, operator, (NumericConstant) second);
			} else if (newValue instanceof BooleanConstant && second instanceof BooleanConstant) {
				replaceBooleanConstant((BooleanConstant) newValue, operator, (BooleanConstant) second);
			} else if (newValue instanceof StringConstant && !(second instanceof UnknownValue)) {
				// String constants are not evaluated
			} else if (newValue instanceof Constant && !(second instanceof UnknownValue)) {
				// A constant facing a value that is not unknown, in a combination not handled
				// above, can't be evaluated, so the fact is dropped.
				replaceUnsupportedConstant(second, operator, (Constant) newValue);
			} else {// If non-constant values has to be assigned, simply change value and notify about equality
				expression.setFirstOperand(newValue);
				notifyInequalityGraphChanged();
			}
		} else {
			// A new divisor for divide or remainder that may represent null is treated as a
			// possible zero divider and rejects the whole fact.
			if (UOperator.isAnyOf(operator, UOperator.DIVIDE_REMAINDER) && newValue.mayRepresentNull()) {
				throw new ErroneousFactException("Divider can't be zero");
			}
			Value first = expression.getFirstOperand();
			if (newValue instanceof NumericConstant && first instanceof NumericConstant) {
				// Use the lhs type if present to determine the result type.
				replaceNumericConstant((NumericConstant) first, operator, (NumericConstant) newValue);
			} else if (newValue instanceof BooleanConstant && first instanceof BooleanConstant) {
				replaceBooleanConstant((BooleanConstant) first, operator, (BooleanConstant) newValue);
			} else if (newValue instanceof StringConstant && !(first instanceof UnknownValue)) {
				// String constants are not evaluated
			} else if (newValue instanceof Constant && !(first instanceof UnknownValue)) {
				// The arguments are swapped relative to the first-operand branch, so that the
				// logged text reads first operand, operator, second operand in both branches.
				replaceUnsupportedConstant(newValue, operator, (Constant) first);
			} else {// If non-constant values has to be assigned, simply change value and notify about equality
				expression.setSecondOperand(newValue);
				notifyInequalityGraphChanged();
			}
		}
		// This runs after every operand replacement, including replacements that flagged the fact
		// for removal.
		checkAddingZero();
	}

	/**
	 * Both callers pass the first operand's value as the first parameter, which keeps the operand
	 * order for non-commutative operators such as MINUS.
	 */
	private void replaceNumericConstant(NumericConstant newValue, BinaryOperator operator, NumericConstant operand) {
		PrimitiveConstant result = operator.evaluate(newValue, operand);
		IModelGeneralType lhsType = getFact().getLhsType();

		// Null result implies we have not been able to compute the result, so set the fact to be removed.
		// Also remove it if the lhs type is unsigned and has a negative size.
		if (result == null || (lhsType != null && UModelGeneralType.isUnsigned(lhsType) && lhsType.getSize() < 0)) {
			setShouldBeRemoved();
			return;
		}

		// Perform implicit cast of the result to the expected lhs type when their signedness differs,
		// as it would occur in code. A non-integer result can't be cast, so the fact is set to be removed.
		if (lhsType != null && UModelGeneralType.isUnsigned(lhsType) != UModelGeneralType.isUnsigned(result.getType())) {
			if (result instanceof IntegerConstant) {
				result = ((IntegerConstant) result).cast(lhsType);
			} else {
				setShouldBeRemoved();
				return;
			}
		}
		// The result is recorded as an equality in _replacements instead of being written into the
		// fact.
		USimulationStateMerging.setEquals(getFact().getLeftHandSide(), result, _replacements);
	}

	private void replaceBooleanConstant(BooleanConstant newValue, BinaryOperator operator, BooleanConstant operand) {
		// Non-bitwise boolean operators are ignored: nothing is equated and the fact is not
		// flagged for removal.
		if (UOperator.isAnyOf(operator, UOperator.BITWISE)) {
			Value result = BinaryExpressionProcessor.processArithmeticOperation(
					getContext(), newValue, operand, operator, null, false);
			USimulationStateMerging.setEquals(getFact().getLeftHandSide(), result, _replacements);
		}
	}

	private void replaceUnsupportedConstant(Value newValue, BinaryOperator operator, Constant first) {
		// Unknown expression - log the unknown expression and drop the fact
		Logger.INSTANCE.warn(String.format("Unevaluable binary fact: %s %s %s\")", first, operator, newValue));
		setShouldBeRemoved();
	}

	/**
	 * Called whenever an operand is replaced by a non-constant value, so that USimulationState is
	 * told about the changed fact through the same Modifications.
	 */
	private void notifyInequalityGraphChanged() {
		USimulationState.notifyInequalityGraphUpdated(_replacements, getFact(), getContext());
	}
}
