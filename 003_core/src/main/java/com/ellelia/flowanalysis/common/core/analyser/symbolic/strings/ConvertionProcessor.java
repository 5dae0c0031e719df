/*
 * Models a call that converts between an integer source and a string stored in an array reached
 * through the destination operand. The destination reference becomes the call's returned value.
 * The processor then takes the first of three routes that applies. A constant source is converted
 * and written into the string array. Otherwise a constant string is parsed and written into the
 * source region. Otherwise an n-ary fact links the string's unknown to the source, for
 * ConvertionFactValueReplacer to resolve later. All three routes return the same MODEL-tagged
 * assignment simulator.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

public class ConvertionProcessor implements IModelProcessor {

	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
		PathSimulationState simulationState = context.getSimulationState();
		// Operand regions are resolved against the variables of the top call-stack frame, which
		// belongs to the call being modelled.
		IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
		Region sourceRegion = descriptor.getOperandRegion(variables, ConvertionFactValueReplacer.SOURCE);
		Value source = USimulationState.getRegionValue(context, sourceRegion);
		// The destination operand is expected to be a scalar region holding a reference to the
		// string array.
		ScalarRegion destinationRegion = (ScalarRegion) descriptor.getOperandRegion(variables,
				ConvertionFactValueReplacer.DESTINATION);
		Value destination = USimulationState.getRegionValue(context, destinationRegion);
		// The returned region receives the destination reference itself, so the call's result and
		// the destination argument point to the same string.
		context.getSimulationState().setValue(variables.getReturnedRegion(), destination, context);
		// Follows the destination reference to the array that holds the string's contents; its
		// current value drives the string-to-integer direction.
		ArrayRegion stringRegion = USimulationState.getArrayReferenceTarget(context, destinationRegion);
		Value stringValue = UStringsSimulation.getStringValue(simulationState, stringRegion);
		IStringOperations stringMethods = FAExtensions.getStringOperations();
		// The integer-to-string direction is tried first. If both the source and the string are
		// constant, the string is overwritten from the source and is never parsed.
		if (source instanceof IntegerConstant) {
			Value constant = stringMethods.convertToString((IntegerConstant) source);
			context.getSimulationState().setValue(stringRegion, constant, context);
			return createResult(simulationState, destination, stringRegion);
		} else if (stringValue instanceof StringConstant) {
			Value convertion;
			try {
				convertion = stringMethods.convertToInteger((StringConstant) stringValue);
			} catch (NumberFormatException e) {
				context.getListener().errorNumberFormat();
				convertion = simulationState.createUnknownValue();
			}
			context.getSimulationState().setValue(sourceRegion, convertion, context);
			return createResult(simulationState, destination, stringRegion);
		}
		// Neither side is constant, so stringValue is cast to UnknownValue to serve as the fact's
		// left-hand side. The source becomes operand SOURCE of a function built from this model
		// descriptor.
		NAryExpression naryExpression = new NAryExpression(new SimulationModelFunction(descriptor), source);
		Formula fact = simulationState.createNAryExpressionFact((UnknownValue) stringValue, naryExpression);
		ISimulationListener listener = context.getListener();
		listener.preFormulaFactFound(stringRegion, fact);
		listener.formulaFactFound(stringRegion, fact);
		return createResult(simulationState, destination, stringRegion);
	}

	/**
	 * Produces the simulator that assigns the destination reference as the value of the call,
	 * tagged with MODEL assignment info.
	 */
	private static IAssignmentSimulator createResult(AbstractSimulationState simulationState, Value destination,
			ArrayRegion stringRegion) {
		return new NewValueAssignmentSimulator(destination, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
	}

	public static final IModelProcessor INSTANCE = new ConvertionProcessor();
}
