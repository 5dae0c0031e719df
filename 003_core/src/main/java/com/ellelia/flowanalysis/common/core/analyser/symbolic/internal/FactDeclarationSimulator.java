/*
 * Simulates an assignment whose value is the left-hand side of a Formula fact. simulate first
 * types that left-hand side from the target region and applies the overridable addLhsConstraints.
 * For binary pointer-arithmetic facts it then binds the left-hand side as a reference to the
 * matching array element regions. Last, it calls preFormulaFactFound, stores the value in the
 * target region, and calls formulaFactFound, in that order.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Declares formula fact.
 */
public class FactDeclarationSimulator implements IAssignmentSimulator {

	private final Formula _formula;

	public FactDeclarationSimulator(final Formula formula) {
		_formula = formula;
	}

	public Formula getFormula() {
		return _formula;
	}

	/**
	 * For a scalar region bound as an array element, each constant index is shifted by
	 * movementValue. For example, index 3 with movement -1 gives index 2, while index 0 with -1
	 * gives -1 and is skipped. Bindings with non-constant indexes are ignored.
	 */
	private List<Pair<ArrayRegion, Value>> findRefIndexesOfArrayRegionToCreate(ISimulationContext context,
			Set<SubRegionBinding> bindings, IntegerConstant movementValue) {
		List<Pair<ArrayRegion, Value>> result = new ArrayList<Pair<ArrayRegion, Value>>();
		for (SubRegionBinding binding : bindings) {
			if (!(binding instanceof ArrayElementBinding)) {
				continue;
			}
			ArrayElementBinding arrayElementBinding = (ArrayElementBinding)binding;
			Value index = arrayElementBinding.getIndex();
			if (index instanceof IntegerConstant) {
				IntegerConstant currentIndex = (IntegerConstant)index;
				IntegerConstant calculatedIndex = (IntegerConstant)currentIndex.add(movementValue);
				if (calculatedIndex.getValue().intValue() < 0) {
					continue;
				}
				result.add(new Pair<>(arrayElementBinding.getContainingArrayRegion(), calculatedIndex));
			}
		}
		return result;
	}

	/**
	 * Only BinaryExpressionFact formulas yield pairs. Every other formula gives an empty list, so
	 * simulate makes no element references.
	 */
	private List<Pair<ArrayRegion, Value>> findRefIndexesOfArrayRegionToCreate(ISimulationContext context) {
		if (!(_formula instanceof BinaryExpressionFact)) {
			return Collections.emptyList();
		}
		PathSimulationState pathSimState = context.getSimulationState();
		BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact)_formula;
		Operator operator = binaryExpressionFact.getOperator();
		Value firstOperand = binaryExpressionFact.getExpression().getFirstOperand();
		Value secondOperand = binaryExpressionFact.getExpression().getSecondOperand();
		Region firstRefTarget = pathSimState.getReferenceTarget(firstOperand);
		Region secondRefTarget = pathSimState.getReferenceTarget(secondOperand);
		// For "array + i" the other operand is used directly as the element index. The first
		// operand is checked first, so it wins when both operands point to arrays.
		if (firstRefTarget instanceof ArrayRegion && operator == BinaryOperator.PLUS) {
			return Collections.singletonList(new Pair<>((ArrayRegion)firstRefTarget, secondOperand));
		}
		if (secondRefTarget instanceof ArrayRegion && operator == BinaryOperator.PLUS) {
			return Collections.singletonList(new Pair<>((ArrayRegion)secondRefTarget, firstOperand));
		}
		
		IntegerConstant movementValue;
		// A pointer to a scalar element combined with a constant is an offset from that element's
		// index. MINUS negates the constant, so "p - 2" shifts each bound index by -2.
		if (firstRefTarget instanceof ScalarRegion && secondOperand instanceof IntegerConstant) {
			movementValue = (IntegerConstant)secondOperand;
			movementValue = operator == BinaryOperator.MINUS ? (IntegerConstant)movementValue.negate() : movementValue;
			Set<SubRegionBinding> subRegionBindings = pathSimState.getSubRegionBindings(firstRefTarget);
			return findRefIndexesOfArrayRegionToCreate(context, subRegionBindings, movementValue);
		}
		if (secondRefTarget instanceof ScalarRegion && firstOperand instanceof IntegerConstant) {
			movementValue = (IntegerConstant)firstOperand;
			movementValue = operator == BinaryOperator.MINUS ? (IntegerConstant)movementValue.negate() : movementValue;
			Set<SubRegionBinding> subRegionBindings = pathSimState.getSubRegionBindings(secondRefTarget);
			return findRefIndexesOfArrayRegionToCreate(context, subRegionBindings, movementValue);
		}
		return Collections.emptyList();
	}

	@Override
	public final void simulate(final ISimulationContext context, final Region targetRegion) {
		PathSimulationState pss = context.getSimulationState();
		final Value leftHandSide = _formula.getLeftHandSide();

		// The target region's type becomes the formula's left-hand side type before the
		// constraints derived from it are applied.
		IModelGeneralType type = USimulationState.getType(targetRegion);
		_formula.setLhsType(type);
		addLhsConstraints(context, leftHandSide, type);
		List<Pair<ArrayRegion, Value>> listOfPair = findRefIndexesOfArrayRegionToCreate(context);
		for (Pair<ArrayRegion, Value> pair : listOfPair) {
			ArrayRegion arrayRegion = pair.getFirst();
			Value value = pair.getSecond();
			Region arrayRefIndex = arrayRegion.getElementRegion(value);
			// A missing element with an unknown index is created and also registered with the
			// array, so later lookups find the same region.
			if (arrayRefIndex == null && value instanceof UnknownValue) {
				// we are creating unknown element and we are setting as well
				// so, it's safe to set it as a root element
				arrayRefIndex = arrayRegion.createElementRegion(context, pss, value);
				pss.setArrayElementRegion(context, arrayRegion, value, arrayRefIndex, true);
			}
			// Any other case, such as a constant index, falls back to the state's own element
			// lookup.
			if (arrayRefIndex == null) {
				arrayRefIndex = pss.getArrayElementRegion(context, arrayRegion, value);
			}
			// Makes the left-hand side a reference to the element, so the pointer result is tied
			// to a concrete element region.
			pss.createLocationForReference(leftHandSide, arrayRefIndex);
		}
		
		// Facts introduced before formula creation/assignments
		final ISimulationListener listener = context.getListener();
		// The pre-listener sees the state before the target holds the new value; the later
		// listener sees it after.
		listener.preFormulaFactFound(targetRegion, _formula);
		context.getSimulationState().setValue(targetRegion, leftHandSide, context);
		// Facts introduced at formula creation or by assignment this formula
		listener.formulaFactFound(targetRegion, _formula);
	}

	/**
	 * Default type constraint for the left-hand side; subclasses may override it to apply
	 * different constraints.
	 */
	protected void addLhsConstraints(final ISimulationContext context,
			final Value leftHandSide, IModelGeneralType type) {
		USimulationState.applyTypeInformation(context, leftHandSide, type, false);
	}

}
