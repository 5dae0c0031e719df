/*
 * Finds a constant offset between two unknown values by searching the PLUS and MINUS facts of a
 * path simulation state. The search starts at the second value with offset 0 and walks from value
 * to value through those facts. It finishes at the first chain that reaches the first value with
 * every pending non-constant term cancelled. A shared visited set and a cap on pending terms keep
 * the search finite.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class USimulationStateNumeric {

	private USimulationStateNumeric() {
	}

	// Get the difference between first-second if there is a path from the second variable to the first
	private static Integer handleMainValueIsSum(PathSimulationState state, UnknownValue first, UnknownValue second,
	        Set<String> visited, int diff, List<Value> added, List<Value> subtracted, Value op1, Value op2) {
		// The current value is the sum here, so second = op1 + op2. Stepping to the partner of a
		// constant adds that constant to the offset. For example, the fact second = first + 5
		// returns 5.
		if (op1 instanceof IntegerConstant && op2 instanceof UnknownValue) {
			int intVal = ((IntegerConstant) op1).getNumber().intValue();
			Integer res = getDifference(state, first, (UnknownValue) op2, visited, diff + intVal, added, subtracted);
			if (res != null) {
				return res;
			}
		} else if (op1 instanceof UnknownValue && op2 instanceof IntegerConstant) {
			int intVal = ((IntegerConstant) op2).getNumber().intValue();
			Integer res = getDifference(state, first, (UnknownValue) op1, visited, diff + intVal, added, subtracted);
			if (res != null) {
				return res;
			}
		} else if (op2 instanceof UnknownValue) {
			// When neither operand is a constant, stepping to op2 leaves op1 pending. It cancels a
			// matching subtracted term or is recorded as added. The copies keep the caller's lists
			// unchanged for the other facts it tries.
			List<Value> newAdded = new ArrayList<Value>(added);
			List<Value> newSubtracted = new ArrayList<Value>(subtracted);
			if (newSubtracted.remove(op1) || newAdded.add(op1)) {
				Integer res = getDifference(state, first, (UnknownValue) op2, visited, diff, newAdded, newSubtracted);
				if (res != null) {
					return res;
				}
			}
			// Fresh copies again, so stepping to op1 with op2 pending does not see the changes
			// made by the first try.
			newAdded = new ArrayList<Value>(added);
			newSubtracted = new ArrayList<Value>(subtracted);
			if (op1 instanceof UnknownValue && (newSubtracted.remove(op2) || newAdded.add(op2))) {
				Integer res = getDifference(state, first, (UnknownValue) op1, visited, diff, newAdded, newSubtracted);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	/**
	 * Handles a fact where the current value is an operand, so sum = current + op2 and the search
	 * steps to sum. A constant op2 is subtracted from the offset. For example, first = second + 3
	 * gives -3.
	 */
	private static Integer handleMainValueIsOp1(PathSimulationState state, UnknownValue first, UnknownValue second,
	        Set<String> visited, int diff, List<Value> added, List<Value> subtracted, Value sum, Value op2) {
		if (!(sum instanceof UnknownValue)) {
			return null;
		}

		if (op2 instanceof IntegerConstant) {
			int intVal = ((IntegerConstant) op2).getNumber().intValue();
			Integer res = getDifference(state, first, (UnknownValue) sum, visited, diff - intVal, added, subtracted);
			if (res != null) {
				return res;
			}
		} else {
			List<Value> newAdded = new ArrayList<Value>(added);
			List<Value> newSubtracted = new ArrayList<Value>(subtracted);
			// A non-constant op2 must be taken off later. It cancels a pending added term or is
			// recorded as subtracted.
			if (newAdded.remove(op2) || newSubtracted.add(op2)) {
				Integer res = getDifference(state, first, (UnknownValue) sum, visited, diff, newAdded, newSubtracted);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	// Get the difference between first-second if there is a path from the second variable to the first
	private static Integer getDifference(PathSimulationState state, UnknownValue first, UnknownValue second,
	        Set<String> visited, int diff, List<Value> added, List<Value> subtracted) {
		// Reaching the target counts only if every pending term has cancelled. Otherwise null lets
		// the caller try its next fact.
		if (first.equals(second)) {
			if (added.size() == 0 && subtracted.size() == 0) {
				return diff;
			}
			return null;
		}

		// Each list may hold at most LIMIT pending terms, which bounds how far symbolic chains are
		// followed.
		if (added.size() >= LIMIT || subtracted.size() >= LIMIT) {
			return null;
		}

		// The key joins the value with both term lists in their order. A value is therefore
		// revisited only with different pending terms, and the set is shared by every branch of
		// one search.
		if (!visited.add(getHash(second, added, subtracted))) {
			return null;
		}

		for (BinaryExpressionFact binaryFact : state.getFacts(second).stream()
		        .filter(BinaryExpressionFact.class::isInstance).map(BinaryExpressionFact.class::cast)
		        .filter(fact -> fact.getOperator() == BinaryOperator.PLUS || fact.getOperator() == BinaryOperator.MINUS)
		        .collect(Collectors.toList())) {
			// Each fact is read as sum = op1 + op2. For PLUS the left-hand side is the sum. For
			// MINUS (lhs = a - b) the operand a is the sum, since a = lhs + b.
			Value sum = binaryFact.getOperator() == BinaryOperator.PLUS ? binaryFact.getLeftHandSide()
			        : binaryFact.getExpression().getFirstOperand();
			Value op1 = binaryFact.getOperator() == BinaryOperator.PLUS ? binaryFact.getExpression().getFirstOperand()
			        : binaryFact.getLeftHandSide();
			Value op2 = binaryFact.getExpression().getSecondOperand();

			if (sum.equals(second)) {
				Integer res = handleMainValueIsSum(state, first, second, visited, diff, added, subtracted, op1, op2);
				if (res != null) {
					return res;
				}
			} else {
				// The current value is an operand here, and the swap makes op2 the other operand.
				if (op2.equals(second)) {
					op2 = op1;
				}
				Integer res = handleMainValueIsOp1(state, first, second, visited, diff, added, subtracted, sum, op2);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	private static String getHash(UnknownValue unknownVal, List<Value> added, List<Value> subtracted) {
		StringBuilder sb = new StringBuilder();
		sb.append(unknownVal);
		sb.append(";");
		for (Value val : added) {
			sb.append(val).append(",");
		}
		sb.append(";");
		for (Value val : subtracted) {
			sb.append(val).append(",");
		}

		return sb.toString();
	}

	// Get the difference between first-second if there is a path from the second variable to the first
	public static Integer getDifference(PathSimulationState state, UnknownValue first, UnknownValue second) {
		// A null result means no chain of PLUS or MINUS facts links the two values by a constant
		// offset.
		return getDifference(state, first, second, new HashSet<String>(), 0, new ArrayList<Value>(),
		        new ArrayList<Value>());
	}

	private static int LIMIT = 3;
}
