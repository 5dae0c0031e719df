/*
 * Rewrites an equality-style fact of the form lhs = (a op b) when one of its values is replaced.
 * It either edits the expression in place, or turns the fact into set-equals replacements or an
 * asserted inequality and marks the fact for removal. Operand replacement first swaps the operands
 * so the replaced one comes first, then replaceFirstOperand decides what to do. Left-hand-side
 * replacement works from the pair made of the unknown operand and the opposite operand. Every
 * truth value derived here is compared against the _equals flag fixed in the constructor, and
 * results accumulate in the shared _replacements.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * 当值发生替换时，用来处理相等型事实。
 */
public final class EqualityFactValueReplacer extends BinaryExpressionFactValueReplacer {

	public EqualityFactValueReplacer(final Modifications replacements, final BinaryExpressionFact fact, final ISimulationContext context) {
		super(replacements, fact, context);
		// _equals is true only for the EQUAL operator; any other operator gives false, so every
		// truth test below is inverted for it.
		_equals = UOperator.isAnyOf(fact.getExpression().getOperator(), UOperator.EQUAL);
	}

	@Override
    protected final void replaceOperandValue(final boolean bFirst, final Value newValue) {
		if (!bFirst)
			getFact().getExpression().swap(); // the replaced operand becomes the first one
		replaceFirstOperand(newValue);
	}

	@Override
    protected final void replaceLeftHandSide(final Value newValue) {
		final BinaryExpressionFact binaryExpressionFact = getFact();
		final BinaryExpression binaryExpression = binaryExpressionFact.getExpression();

		final BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair(binaryExpression);
		final UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
		final Value oppositeOperand = operandsPair.getOppositeOperand();

		// If the new left-hand side is itself one of the operands, the fact relates a value to
		// itself and is resolved by replaceLhsByOperand; otherwise the left-hand side is simply
		// updated.
		if (newValue instanceof UnknownValue) {
			if (oppositeOperand.equals(newValue))
				replaceLhsByOperand((UnknownValue)newValue, unknownValueOperand);
			else if (unknownValueOperand.equals(newValue))
				replaceLhsByOperand((UnknownValue)newValue, (UnknownValue)oppositeOperand);
			else
				binaryExpressionFact.setLeftHandSide(newValue);
		}
		else {
			// A constant left-hand side settles the fact. With EQUAL and lhs true, areEqual is
			// true, so the unknown operand is set equal to the opposite one. With EQUAL and lhs
			// false, the operands must differ.
			if (areEqual((PrimitiveConstant)newValue))
				addReplacement(unknownValueOperand, oppositeOperand);
			else {
				// For a boolean constant, "differs" means "equals its negation", so a direct
				// replacement is possible; otherwise only an inequality can be recorded.
				if (oppositeOperand instanceof BooleanConstant) // oppositeOperand is a boolean constant
					addReplacement(unknownValueOperand, ((BooleanConstant)oppositeOperand).negate());
				else
					getSimulationState().assertNotEquality(getContext(), unknownValueOperand, oppositeOperand, _replacements);
				setShouldBeRemoved();
			}
		}
	}

	private boolean areEqual(final PrimitiveConstant lhsConstant) {
		// Either left side is true or false, we assign variable to equal true/false
		return areEqual(lhsConstant.isTrue());
	}

	private boolean areEqual(final boolean bLeftHandSide) {
		// Example: EQUAL with lhs true gives true; a non-EQUAL operator with lhs false also gives
		// true, meaning the operands are equal.
		return bLeftHandSide == _equals;
	}

	private void replaceLhsByOperand(final UnknownValue newValue, final UnknownValue anotherOperand) {
		final IModelGeneralType lhsType = getFact().getLhsType();
		// With a boolean lhs, x = (x == y) holds only when y is true, and x = (x op y) for a
		// non-EQUAL operator holds only when y is false, so the other operand is fixed to _equals.
		if (UModelGeneralType.isBoolean(lhsType))
			addReplacement(anotherOperand, UConstant.getLogicalConstant(lhsType, _equals));
		else {
			getSimulationState().assertNotEquality(getContext(), anotherOperand, UConstant.getLogicalConstant(lhsType, !_equals), _replacements); // Remember inequality
			getSimulationState().createSpecialEqualityFact(newValue, _equals, anotherOperand, lhsType);
			setShouldBeRemoved();
		}
	}

	private void replaceFirstOperand(final Value newValue) {
		final BinaryExpressionFact binaryExpressionFact = getFact();
		final BinaryExpression binaryExpression = binaryExpressionFact.getExpression();
		final Value secondOperand = binaryExpression.getSecondOperand();
		final UnknownValue leftHandSideValue = (UnknownValue)binaryExpressionFact.getLeftHandSide();

		if (USimulationState.isUnknown(getSimulationState(), newValue, true)) {
			if (newValue.equals(leftHandSideValue))
				replaceLhsByOperand((UnknownValue)newValue, (UnknownValue)secondOperand);
			else if (newValue.equals(secondOperand))
				addReplacement(leftHandSideValue, getLhsValue(true));
			else
				binaryExpression.setFirstOperand((UnknownValue)newValue);
		}
		else
		{
			// The unknown second operand is moved to the first position and the known new value
			// becomes the second operand.
			if (secondOperand instanceof UnknownValue) {
				binaryExpression.swap();
				binaryExpression.setSecondOperand(newValue);
			}
			else {
				// Both operands are known, so the lhs is fixed. For example, 3 and 4 give bEqual
				// false, so the lhs becomes false for EQUAL and true otherwise.
				final boolean bEqual = newValue.equalValue(secondOperand);
				addReplacement(leftHandSideValue, getLhsValue(bEqual));
			}
		}
	}

	private Constant getLhsValue(final boolean bEqual) {
		return UConstant.getLogicalConstant(getFact().getLhsType(), areEqual(bEqual));
	}

	private final boolean _equals;
}
