/*
 * Decides whether an unknown value x is provably different from a numeric constant c by following
 * the facts recorded about x. The recursive resolve first looks for a direct not-equal assertion.
 * Failing that, it rewrites each arithmetic fact with transform so that x is its first operand,
 * shifts c to match and asks the same question about the other unknown. When c is zero it uses
 * canBeEqual instead. A set of visited unknowns, created fresh for each public query, stops cycles
 * between facts.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.HashSet;
import java.util.Set;

/**
 * Converts additional facts such as {@code (x + 5) != (y + 5)} to
 * {@code x != y} that is much more convenient for resolving using
 * {@code USimulationState#containsNotEqualAssertion}.
 */
public class NotEqualityFactResolver {

	/**
	 * Simplifies binary fact. So (a + b) = c and a != b we can correct to
	 * b = c - a.
	 */
	public static BinaryExpressionFact transform(BinaryExpressionFact binaryFact, Value newFirstOperand) {
		// The fact is already in the form lhs = newFirstOperand op second and is returned
		// unchanged.
		Value firstOperand = binaryFact.getExpression().getFirstOperand();
		if(firstOperand.equals(newFirstOperand)) {
			return binaryFact;
		}
		Value leftHandSide = binaryFact.getLeftHandSide();
		BinaryOperator operator = binaryFact.getExpression().getOperator();
		Value secondOperand = binaryFact.getExpression().getSecondOperand();
		// For PLUS where newFirstOperand is the left side, an unknown first operand becomes the
		// new left side, so x = a + 5 becomes a = x - 5. Otherwise the operands are swapped so
		// that newFirstOperand comes first.
		if (operator == BinaryOperator.PLUS) {
			if (leftHandSide.equals(newFirstOperand)) {
				if (firstOperand instanceof UnknownValue) {
					return new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.MINUS, leftHandSide, secondOperand));
				}
				return new BinaryExpressionFact(secondOperand, BinaryExpression.create(BinaryOperator.MINUS, leftHandSide, firstOperand));
			}
			return new BinaryExpressionFact(leftHandSide, BinaryExpression.create(BinaryOperator.PLUS, secondOperand, firstOperand));
		}
		// For MINUS, lhs = a - b is solved for a: x = a - 2 becomes a = x + 2.
		if (operator == BinaryOperator.MINUS) {
			if (leftHandSide.equals(newFirstOperand)) {
				return new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.PLUS, leftHandSide, secondOperand));
			}
			return new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.PLUS, secondOperand, leftHandSide));
		}
		// TIMES mirrors PLUS with DIVIDE as the inverse, so x = a * 4 becomes a = x / 4.
		if (operator == BinaryOperator.TIMES) {
			if (leftHandSide.equals(newFirstOperand)) {
				if (firstOperand instanceof UnknownValue) {
					return new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.DIVIDE, leftHandSide, secondOperand));
				}
				return new BinaryExpressionFact(secondOperand, BinaryExpression.create(BinaryOperator.DIVIDE, leftHandSide, firstOperand));
			}
			return new BinaryExpressionFact(leftHandSide, BinaryExpression.create(BinaryOperator.TIMES, secondOperand, firstOperand));
		}
		// Any other operator is treated as division: lhs = a / b becomes a = lhs * b, or a = b *
		// lhs.
		if (leftHandSide.equals(newFirstOperand)) {
			return new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.TIMES, leftHandSide, secondOperand));
		}
		return new BinaryExpressionFact(firstOperand, BinaryExpression.create(BinaryOperator.TIMES, secondOperand, leftHandSide));
	}

    /**
     * Returns true once firstOperand is shown to differ from secondOperand, either through a
     * direct assertion or through a chain of facts.
     */
    private static boolean resolve(SimulationState simulationState, UnknownValue firstOperand, NumericConstant secondOperand,
    		Set<UnknownValue> alreadyDoneValues) {
    	if(USimulationState.containsNotEqualAssertion(simulationState, firstOperand, secondOperand)) {
    		return true;
    	}
    	// Marked before its facts are followed, so a fact leading back to it is not explored
    	// again.
    	alreadyDoneValues.add(firstOperand);
    	for (IFact fact : simulationState.getFacts(firstOperand)) {
			if (!(fact instanceof BinaryExpressionFact)) {
				if (fact instanceof PrimitiveCastExpressionFact) {
					PrimitiveCastExpressionFact castFact = (PrimitiveCastExpressionFact) fact;
					if (firstOperand.equals(castFact.getLeftHandSide())) {
						if (!alreadyDoneValues.contains(castFact.getOperand())) {
							IModelGeneralType targetType = castFact.getTargetType();
							IModelGeneralType sourceType = castFact.getSourceType();
							if (!UModelGeneralType.isFloatingPointType(sourceType) && 
									!UModelGeneralType.isFloatingPointType(targetType)) {
								// Only integer casts that widen, or that keep the size and change
								// signedness, are followed, passing the same constant to the
								// cast's operand. For example, with x a 4-byte cast of a 2-byte b,
								// the question becomes whether b differs from c.
								if (targetType.getSize() > sourceType.getSize() || (targetType.getSize() == sourceType.getSize() &&
										UModelGeneralType.isUnsigned(sourceType) != UModelGeneralType.isUnsigned(targetType))) {
									if (resolve(simulationState, castFact.getOperand(), secondOperand, alreadyDoneValues)) {
										return true;
									}
								}
							}
						}
					}				
				}				
				continue;
			}
			BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;
			BinaryOperator operator = binaryFact.getExpression().getOperator();
			// Division is followed only for floating-point results, because integer division drops
			// remainders and rescaling the constant would not keep equality.
			if ( (operator == BinaryOperator.PLUS || operator == BinaryOperator.MINUS || operator == BinaryOperator.TIMES || operator == BinaryOperator.DIVIDE) &&
					(operator != BinaryOperator.DIVIDE || 
					UModelGeneralType.isFloatingPointType(binaryFact.getLhsType()))) {
				binaryFact = transform(binaryFact, firstOperand);
				Value leftHandSide = binaryFact.getLeftHandSide();
				if (alreadyDoneValues.contains(leftHandSide)) {
					//prevent stack overflow
					continue;
				}
				operator = binaryFact.getExpression().getOperator();
				Value factSecondOperand = binaryFact.getExpression().getSecondOperand();
				// With c = 3, the fact y = x + 5 leads to asking whether y differs from 8. The
				// fact x = y + 5 is first rewritten to y = x - 5, which leads to asking whether y
				// differs from -2.
				if (leftHandSide instanceof UnknownValue && factSecondOperand instanceof NumericConstant) {
					NumericConstant newSecondOperand = null;
					if (operator == BinaryOperator.PLUS) {
						newSecondOperand = secondOperand.add((NumericConstant)factSecondOperand);
					} else if (operator == BinaryOperator.MINUS) {
						newSecondOperand = secondOperand.subtract((NumericConstant)factSecondOperand);
					} else if (operator == BinaryOperator.TIMES) {
						newSecondOperand = secondOperand.multiply((NumericConstant)factSecondOperand);
					} else {
						newSecondOperand = secondOperand.divide((NumericConstant)factSecondOperand);
					}

					if (resolve(simulationState, (UnknownValue)leftHandSide, newSecondOperand, alreadyDoneValues)) {
						return true;
					}
				} else {
					// With c = 0 and a fact lhs = x + s, x equal to 0 would make lhs equal s, so
					// if canBeEqual rules that out then x cannot be 0; for example, z = x + w with
					// z < w known proves x != 0.
					if (secondOperand.getNumber().doubleValue() == 0 && operator == BinaryOperator.PLUS) {
						if (!canBeEqual(simulationState, leftHandSide, factSecondOperand)) {
							return true;
						}
					}
				}
			}
		}
		return false;
    }

	/**
	 * Checks if two values can be equal using invariants and not equality
	 * assertions.
	 */
	private static boolean canBeEqual(SimulationState simulationState, Value leftHandSide, Value factSecondOperand) {
		if (USimulationState.containsNotEqualAssertion(simulationState, leftHandSide, factSecondOperand)) {
			return false;
		}
		Boolean result = simulationState.getInequalitiesGraph().checkInequality(InequalityOperator.LESS_THAN, 
				leftHandSide, factSecondOperand);
		if (result != null && result) {
			return false;
		}
		result = simulationState.getInequalitiesGraph().checkInequality(InequalityOperator.GREATER_THAN, 
				leftHandSide, factSecondOperand);
		if (result != null && result) {
			return false;
		}
		return true;
	}

	/**
	 * Converts {@code (x + 5) != (y + 5)} to {@code x != y}.
	 */
	public static boolean resolve(SimulationState simulationState, UnknownValue firstOperand, NumericConstant secondOperand) {
		return resolve(simulationState, firstOperand, secondOperand, new HashSet<UnknownValue>());
	}

}
