/*
 * Simulates a modelled call that fills a buffer reached through operand 0 and returns a size. A
 * constructor form returns the destination itself; otherwise every element of the buffer becomes
 * unknown, and a destination that can be null, an unresolved or integer-constant reference, or a
 * string-constant destination ends with a fresh unknown result. Otherwise an optional trailing
 * zero is placed at a bounded unknown index, the destination's length fact is bounded by the input
 * size, and an n-ary fact plus the inequality result size ≤ input size are recorded. The call's
 * value is the result size.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

import java.math.BigInteger;

public class SetMethodProcessor implements IModelProcessor {
	
    private SetMethodProcessor() {
        
    }
	
	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
		
		PathSimulationState simulationState = context.getSimulationState();
		IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
		Value destination = descriptor.getOperandValue(0, variables, context);
		
		// In the constructor form no buffer is modelled and the destination value becomes the
		// call's value.
		if (descriptor.isConstructor()) {
			return new NewValueAssignmentSimulator(destination, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		}
		
		// Operand 1 is the size the call reports and operand 2 the input size that bounds it.
		Value resultSize =  descriptor.getOperandValue(1, variables, context);
		Value inputSize = descriptor.getOperandValue(2, variables, context);

		ArrayRegion buffer = USimulationState.getArrayReferenceTarget(context, 
				(ScalarRegion) descriptor.getOperandRegion(variables, 0));
		
		// The buffer and each existing element are made unknown first, so no earlier content
		// survives the call on any path below.
		PathElementSimulator.assignUnknownValues(buffer, context);
		for (Region subRegion : buffer.getSubRegions()) {
		    PathElementSimulator.assignUnknownValues(subRegion, context);
		}
		
		Value refferedValue = simulationState.getReference(buffer);

		// A destination that may be null, an unresolved or constant reference, or a destination
		// that is a string constant yields only an unknown value and no fact.
		if (destination != null && destination.mayRepresentNull() ||
		        refferedValue == null ||
		        refferedValue instanceof IntegerConstant ||
		        destination instanceof StringConstant) {
		    return new NewValueAssignmentSimulator(simulationState.createUnknownValue(), RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		}

		// Stays null unless a trailing zero is asked for, and is passed on in either state as the
		// fact's fourth operand.
		Value zero = null;
		if (descriptor.shouldAddTrailingNullToResult()) {
		    // The terminator's position is a fresh unknown index rather than a fixed one.
		    Value indexValue = simulationState.createUnknownValue();
    		ScalarRegion zeroRegion = simulationState.createScalarRegion(UTypes.getIntegerType(context.getLanguageDialect()));
    
    		zero = IntegerConstant.get(UTypes.getIntegerType(context.getLanguageDialect()), BigInteger.ZERO);
    		simulationState.setValue(zeroRegion, zero);
    		
    		// The zero element is stored in the buffer under that symbolic index.
    		simulationState.setArrayElementRegion(buffer, indexValue, zeroRegion);

    		// Together with the next assertion this bounds the terminator index to 0 ≤ index <
    		// input size, e.g. an input size of 8 allows indexes 0 to 7.
    		simulationState.getInequalitiesGraph().assertInequality(
    				context, indexValue, inputSize, InequalityOperator.LESS_THAN);
    		simulationState.getInequalitiesGraph().assertInequality(
    				context, indexValue, IntegerConstant.get(UTypes.getIntegerType(context.getLanguageDialect()), BigInteger.ZERO), InequalityOperator.GREATER_THAN_OR_EQUAL);
    		
    		// The destination's length fact is bounded the same way, keyed to the buffer region.
    		visitArithmeticalFacts(context, (UnknownValue)destination, buffer, inputSize);
		}
		
		// A missing result size gets a fresh unknown so the fact and the final inequality always
		// have an operand.
		if (resultSize == null) {
			resultSize = simulationState.createUnknownValue();
		}
		
		// Operand order is destination, result size, input size, zero, the order given by the
		// constants of SetFactValueReplacer.
		NAryExpression multiExpression = new NAryExpression(new SimulationModelFunction(descriptor), destination, resultSize, inputSize, zero);
		Formula fact = simulationState.createNAryExpressionFact((UnknownValue) destination, multiExpression);
    		
		ISimulationListener listener = context.getListener();
		// Pre-notification goes out before the found event, both keyed to the buffer.
		listener.preFormulaFactFound(buffer, fact);
		listener.formulaFactFound(buffer, fact);
		
		// The reported size may not exceed the input size.
		simulationState.getInequalitiesGraph().assertInequality(
				context, resultSize, inputSize, InequalityOperator.LESS_THAN_OR_EQUAL);
		
		return new NewValueAssignmentSimulator(resultSize, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
	}
	

	/**
	 * Finds the LENGTH fact whose first operand is the given value, taking the last match, or
	 * makes one with a fresh unknown length and announces it on the region. The length is then
	 * bounded to 0 ≤ length < input size, e.g. an input size of 8 allows lengths 0 to 7.
	 */
	private void visitArithmeticalFacts(ISimulationContext context, final UnknownValue value, Region valueRegion, Value inputSize) {
		NAryExpressionFact expressionFact = null;
		for (IFact fact : context.getSimulationState().getFacts(value)) {
			if (fact instanceof NAryExpressionFact) {
				NAryExpressionFact naryFact = (NAryExpressionFact) fact;
				NAryExpression expression = naryFact.getExpression();
				if (expression.getFunction().getOperator().equals(StringOperator.LENGTH) &&
						expression.getOperands()[0].equals(value)) {
					expressionFact = naryFact;
				}
			}
		}

		if (expressionFact == null) {
			UnknownValue unknownLength = context.getSimulationState().createUnknownValue();
			expressionFact = context.getSimulationState().createNAryExpressionFact(unknownLength,
					new NAryExpression(StringOperator.LENGTH, value));
			ISimulationListener listener = context.getListener();
			listener.preFormulaFactFound(valueRegion, expressionFact);
			listener.formulaFactFound(valueRegion, expressionFact);

		}

		// The left side of the length fact is the length that the inequalities constrain.
		Value factLValue = expressionFact.getLeftHandSide();
		context.getSimulationState().getInequalitiesGraph().assertInequality(
				context, factLValue, inputSize, InequalityOperator.LESS_THAN);
		context.getSimulationState().getInequalitiesGraph().assertInequality(
				context, factLValue, IntegerConstant.get(UTypes.getIntegerType(context.getLanguageDialect()), BigInteger.ZERO), InequalityOperator.GREATER_THAN_OR_EQUAL);
		
		// Both the value and its length are announced as changed, so anything depending on either
		// picks up the new bounds.
		USimulationState.notifyInequalitiesGraphUpdated(value, context);
		USimulationState.notifyInequalitiesGraphUpdated((UnknownValue) factLValue, context);
	}
	
	
	//TODO analyze throws/calls/heap trashing
	public static IModelProcessor INSTANCE = new SetMethodProcessor();

}
