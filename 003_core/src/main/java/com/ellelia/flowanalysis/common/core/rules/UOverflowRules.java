/*
 * Bounds numeric values for overflow checks and relates unknown values to an array value by fixed
 * integer offsets. The bound helpers turn a constant or an inequality-graph bound into an int.
 * getUsefulFacts starts from the array value at offset 0 and spreads offsets through additive
 * binary facts, and optionally cast facts, until no new offset appears. When casts are requested
 * they run both before and after the binary pass, so offsets can cross casts on either side of an
 * addition or subtraction.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.CastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class UOverflowRules {

	private UOverflowRules() {
	}

	public static Integer getHighestIntFromValue(Value value, SimulationState simulationState) {
		return getHighestIntFromValue(value, simulationState.getInequalitiesGraph());
	}

	/**
	 * A constant is narrowed by intValue, and an unknown uses its lowest upper bound from the
	 * graph. A missing or negative bound becomes Integer.MAX_VALUE, which callers read as
	 * unbounded. Other value kinds give null.
	 */
	public static Integer getHighestIntFromValue(Value value, InequalitiesGraph graph) {
		if (value instanceof NumericConstant) {
			NumericConstant constant = (NumericConstant) value;
			return constant.getNumber().intValue();
		} else if (value instanceof UnknownValue) {
			BigInteger lowestUpperBound = graph.getLowestUpperBound((UnknownValue) value);
			return lowestUpperBound != null && lowestUpperBound.intValue() >= 0 ? lowestUpperBound.intValue()
					: Integer.MAX_VALUE;
		}
		return null;
	}

	public static Integer getLowestIntFromValue(Value value, SimulationState simulationState) {
		return getLowestIntFromValue(value, simulationState.getInequalitiesGraph());
	}

	/**
	 * Mirrors the upper bound, except that a missing or negative highest lower bound becomes 0;
	 * for example, a bound of -5 yields 0.
	 */
	public static Integer getLowestIntFromValue(Value value, InequalitiesGraph graph) {
		if (value instanceof NumericConstant) {
			NumericConstant constant = (NumericConstant) value;
			return constant.getNumber().intValue();
		} else if (value instanceof UnknownValue) {
			BigInteger highestLowerBound = graph.getHighestLowerBound((UnknownValue) value);
			return highestLowerBound != null && highestLowerBound.intValue() >= 0 ? highestLowerBound.intValue() : 0;
		}
		return null;
	}

	public static Map<UnknownValue, Integer> getUsefulFacts(UnknownValue arrayValue, SimulationState simulationState,
			boolean shouldUpdateUsefulFactsWithCasts) {
		ArrayList<IFact> knownFacts = new ArrayList<>(simulationState.getAllFacts());

		Map<UnknownValue, Integer> evaluatedValues = new LinkedHashMap<>();
		// The array value is the reference point, and every other entry is an offset relative to
		// it.
		evaluatedValues.put(arrayValue, 0);

		if (shouldUpdateUsefulFactsWithCasts) {
			processCastFacts(knownFacts.stream().filter(f -> f instanceof CastExpressionFact)
					.map(f -> (CastExpressionFact) f).collect(Collectors.toList()), evaluatedValues, simulationState);
		}

		processBinaryFacts(knownFacts.stream().filter(f -> f instanceof BinaryExpressionFact)
				.map(f -> (BinaryExpressionFact) f).collect(Collectors.toList()), evaluatedValues, simulationState);

		if (shouldUpdateUsefulFactsWithCasts) {
			// Each call filters the snapshot again, so cast facts removed in the first pass are
			// reconsidered after the binary offsets exist.
			processCastFacts(knownFacts.stream().filter(f -> f instanceof CastExpressionFact)
					.map(f -> (CastExpressionFact) f).collect(Collectors.toList()), evaluatedValues, simulationState);
		}

		return evaluatedValues;
	}

	/**
	 * Each fact is lhs = first operand (+ or -) second operand, with the second operand's upper
	 * bound used as the shift. If lhs has an offset, the first operand gets one; if only the first
	 * operand has one, the roles swap. Example with a at 0: a = b + 3 gives b = -3, and c = a - 2
	 * gives c = -2.
	 */
	private static void processBinaryFacts(List<BinaryExpressionFact> knownFacts,
			Map<UnknownValue, Integer> evaluatedValues, SimulationState simulationState) {
		boolean bChanged = true;
		while (bChanged) {
			bChanged = false;

			Iterator<BinaryExpressionFact> it = knownFacts.iterator();
			while (it.hasNext()) {
				BinaryExpressionFact binaryFact = it.next();

				Value rightValue = binaryFact.getExpression().getFirstOperand();
				// Facts whose first operand is not unknown, or whose shift is missing or
				// unbounded, can never resolve and are dropped.
				if (!(rightValue instanceof UnknownValue)) {
					it.remove();
					continue;
				}

				Integer shift = getHighestIntFromValue(binaryFact.getExpression().getSecondOperand(), simulationState);

				if (shift == null || shift == Integer.MAX_VALUE) {
					it.remove();
					continue;
				}

				boolean bReversed = false;
				Integer leftValue = evaluatedValues.get(binaryFact.getLeftHandSide());
				if (leftValue == null) {
					leftValue = evaluatedValues.get(rightValue);
					if (leftValue == null) {
						// Neither side has an offset yet, so the fact stays for a later pass,
						// which runs only if this pass recorded something.
						continue;
					} else {
						rightValue = binaryFact.getLeftHandSide();
						bReversed = true;
					}
				}

				Operator operator = binaryFact.getOperator();
				if (rightValue instanceof UnknownValue) {
					if ((operator.equals(BinaryOperator.PLUS) && !bReversed)
							|| operator.equals(BinaryOperator.MINUS) && bReversed) {
						evaluatedValues.put((UnknownValue) rightValue, leftValue - shift);
						bChanged = true;
					} else if ((operator.equals(BinaryOperator.PLUS) && bReversed)
							|| operator.equals(BinaryOperator.MINUS) && !bReversed) {
						evaluatedValues.put((UnknownValue) rightValue, leftValue + shift);
						bChanged = true;
					}
				}

				if (bChanged) {
					it.remove();
				}
			}
		}
	}

	private static void processCastFacts(List<CastExpressionFact> knownFacts,
			Map<UnknownValue, Integer> evaluatedValues, SimulationState simulationState) {
		boolean bChanged = true;
		while (bChanged) {
			bChanged = false;

			Iterator<CastExpressionFact> it = knownFacts.iterator();
			while (it.hasNext()) {
				CastExpressionFact castFact = it.next();

				boolean bResolved = false;
				// A copy is iterated because entries are added to evaluatedValues inside the loop.
				// A cast carries the offset unchanged in either direction. Each resolved fact is
				// removed, so the outer loop ends once a pass resolves nothing.
				for (Map.Entry<UnknownValue, Integer> entry : new HashMap<>(evaluatedValues).entrySet()) {
					if (castFact.getOperand().equals(entry.getKey())
							&& castFact.getLeftHandSide() instanceof UnknownValue) {
						evaluatedValues.put((UnknownValue) castFact.getLeftHandSide(), entry.getValue());
						bChanged = bResolved = true;
					} else if (castFact.getLeftHandSide().equals(entry.getKey())) {
						evaluatedValues.put(castFact.getOperand(), entry.getValue());
						bChanged = bResolved = true;
					}
				}

				if (bResolved) {
					it.remove();
				}
			}
		}
	}
}
