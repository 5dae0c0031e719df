/*
 * Simulates writing one element into a string held by a compound region. If the region holds a
 * StringConstant, the write is computed at once when both index and element are constants;
 * otherwise the computed value is null. In either case the value is stored and reported to the
 * listener. Any other region value is treated as symbolic: the region gets a fresh unknown, and an
 * ASSIGN_ELEMENT fact ties it to the old value, index and element, which
 * ArrayElementAssignmentFactValueReplacer resolves later.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;

public final class ArrayElementAssignmentProcessor {

	private ArrayElementAssignmentProcessor() {
	}

	public static void process(CompoundRegion<?> compoundRegion, Value compoundValue, Value indexValue, Value elementValue,
			ISimulationContext context) {
		SimulationState simulationState = context.getSimulationState();
		ISimulationListener listener = context.getListener();
		if (compoundValue instanceof StringConstant) {
			Value newValue;
			// Both the index and the element must be constants for the new string to be computed;
			// the string itself is already known to be constant here.
			if (elementValue instanceof NumericConstant && indexValue instanceof IntegerConstant) {
				newValue = UStringsSimulation.setElement((StringConstant) compoundValue, (IntegerConstant) indexValue,
						(NumericConstant) elementValue);
			} else {
				// With a non-constant index or element the new content cannot be computed, so null
				// is what gets stored and reported for the region.
				newValue = null;
			}
			simulationState.setValue(compoundRegion, newValue);
			listener.regionAssignment(compoundRegion, newValue, RegionAssignmentInfo.getOrCreate(0L));
			// Returning here keeps the symbolic branch below for non-constant strings only.
			return;
		}
		// Any non-constant compound value is cast to UnknownValue. It becomes the OLD_VALUE
		// operand of the fact, so the new unknown stays linked to the string's previous content.
		UnknownValue result = (UnknownValue) compoundValue;
		// The region gets a fresh unknown for the string after the write, and the fact links it
		// to the previous value through ASSIGN_ELEMENT.
		UnknownValue operand = simulationState.createUnknownValue();
		simulationState.setValue(compoundRegion, operand);
		NAryExpression expression = new NAryExpression(StringOperator.ASSIGN_ELEMENT, result, indexValue, elementValue);
		Formula elementAssignFormula = simulationState.createNAryExpressionFact(operand, expression);
		// The listener receives the pre-notification and then the main notification, both with the
		// same region and formula.
		listener.preFormulaFactFound(compoundRegion, elementAssignFormula);
		listener.formulaFactFound(compoundRegion, elementAssignFormula);
	}
}
