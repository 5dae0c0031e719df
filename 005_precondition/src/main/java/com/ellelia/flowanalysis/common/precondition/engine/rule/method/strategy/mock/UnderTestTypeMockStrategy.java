package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;

import java.util.List;

/**
 * This class is strategy on function calls mocking. This strategy excludes from 
 * mocking method calls which target object is part of type for which the testing
 * was performed.
 * 
 * e.g. it excludes from method calls target object values such like:
 *   UNKNOWN_VALUE@this
 *   member("lockCarId", UNKNOWN_VALUE@this)
 *   
 * It does not exclude from mocking type of values which contains local context
 * of called method e.g. This values will NOT be excluded:
 *   member("doorsList", <this>: %countRegion)
 *   member("lockCarId", <this>: SystemDefinedVariable("param:(Car)arg2"))
 *   
 * This strategy is general for all languages. It does not have none specific
 * language features which should be considered in other way.
 */
public class UnderTestTypeMockStrategy implements IMockStrategy {

	/** 
	 * This function excluded method call from mocking 
	 */
	@Override
	public boolean isExcludedFromMocking(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) {
		PathSimulationState simState = ruleState.getSimulationState();
		ITyped targetObject = methodCallPathElement.getMethodCall().getTargetObject();
		Region targetObjRegion = USimulationStateReading.getRegion(simState, targetObject);
		return isRegionOfThisReferenceUnderTestType(simState, targetObjRegion);
	}

	/**
	 * This function checks if target object region is region of this reference and
	 * if any call is containing Region targetObjUnderTestTypeRegion then this call
	 * should be excluded from mocking.
	 * @param simState - Simulation State
	 * @param targetObjRegion - Extracted region for target object
	 * @return Should return true if targetObject contains region of this reference
	 */
	private boolean isRegionOfThisReferenceUnderTestType(PathSimulationState simState, Region targetObjRegion) {
		// With no stack frames there is no tested object to compare against, so nothing is
		// excluded.
		IMethodVariables methodVariables = getBeginingStackVariable(simState);
		if (methodVariables == null) {
			return false;
		}
		Region targetObjUnderTestTypeRegion = methodVariables.getTargetObjectRegion();

		// Compares by region or by value, so an alias of the tested object's this also matches.
		return URegion.areRegionsOrValuesEqual(targetObjRegion, targetObjUnderTestTypeRegion, simState);
	}

	/**
	 * Extract bottom variables of stack method variables
	 * @param pathSimulationState - current path simulation state
	 * @return bottom variables of stack method variables
	 */
	private IMethodVariables getBeginingStackVariable(PathSimulationState pathSimulationState) {
		// Index 0 is the bottom frame, the method the analysis started in, whose target object is
		// the object under test.
		List<IMethodVariables> variables = pathSimulationState.getEnvironment().getCallsStackVariables();
		// An empty stack yields null rather than an index error; the caller treats null as not
		// excluded.
		if (variables.size() == 0) {
			return null;
		}
		return variables.get(0);
	}
}
