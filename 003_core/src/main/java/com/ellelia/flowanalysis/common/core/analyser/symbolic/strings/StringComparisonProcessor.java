package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SimulationModelFunction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

import java.math.BigInteger;

/**
 * 
 * Model processor to simulate value returning from some language method equivalent of strcmp(s1,s2).
 * 
 */
public final class StringComparisonProcessor implements IModelProcessor {
	
	private StringComparisonProcessor() {
	}
	
	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context)
	{
		PathSimulationState simulationState = context.getSimulationState();
		IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
		Value[] operands = descriptor.getOperandValues(variables, context);
		
		Value string1 = operands[0];  //first argument to method
		Value string2 = operands[1];  //second argument to method
		boolean string1Constant = string1 instanceof StringConstant;
		
		//1. if s1 and s2 are both String Constants then simply create integer constant for return - do comparison on value to get result
		if (string1Constant && string2 instanceof StringConstant) {
			// For constants the result is the exact String.compareTo value, which can be any
			// signed number, for example "a" vs "c" gives -2.
			int result = ((StringConstant)string1).getStringValue().compareTo(((StringConstant)string2).getStringValue());
			
			return new NewValueAssignmentSimulator(
				IntegerConstant.get(variables.getMethod().getReturnGeneralType(), BigInteger.valueOf(result)),
				RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		}
		
		//2. if s1 and s2 are actually the same value then logical func result will always be 0
		if (string1.equals(string2)) {
			return new NewValueAssignmentSimulator(
				UConstant.getZero(variables.getMethod().getReturnGeneralType()),
				RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		}
 
		//3. check if there was a non-equal assertion on the function return variable versus 0
		Region returnedRegion = variables.getReturnedRegion();
		Value result = simulationState.getValue(returnedRegion);
		// Only an unknown result can carry a "!= 0" assertion; a known constant result skips this
		// step.
		if (!(result instanceof IntegerConstant)) {  //result unknown at this time - no integer constant value
			if (result instanceof UnknownValue) {  //known unknown
				for (IFact assertionCandidate : simulationState.getFacts((UnknownValue) result)) {
					if (!(assertionCandidate instanceof NotEqualAssertion)) {	
						continue;
					}
					
					NotEqualAssertion assertion = (NotEqualAssertion) assertionCandidate;
					if (!assertion.getFirstOperand().equals(result)) {	
						continue;
					}
					
					Value secondOperand = assertion.getSecondOperand();
					if (secondOperand instanceof IntegerConstant && ((IntegerConstant)secondOperand).getValue().intValue()==0) {
						// The cast assumes the non-constant argument is an UnknownValue. A
						// constant argument must stay on the right-hand side of the assertion.
						if (string1Constant) {
							//s1 is a known constant - then s2 must differ from it
							simulationState.assertNotEquality(context, (UnknownValue)string2, string1);
						} else {
							//otherwise s1 must differ from s2
							simulationState.assertNotEquality(context, (UnknownValue)string1, string2);
						}						
					}
				}
			}
		}
			
		//default behavior - assert fact that result from return == strcmp(s1,s2)
		NAryExpression multiExpression = new NAryExpression(new SimulationModelFunction(descriptor), operands);
		// The result is a fresh unknown tied to the comparison expression, so later facts can
		// refine it through StringComparisonFactValueReplacer.
		return new FactDeclarationSimulator(simulationState.createNAryExpressionFact(simulationState.createUnknownValue(), multiExpression));		
	}
	
	public static final IModelProcessor INSTANCE = new StringComparisonProcessor();	
}
