package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model.IMethodKindMatcher;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock.IMockStrategy;

import java.util.List;

/**
 * Decides whether a call is entered. Kind matchers are checked first, then the target object's
 * region.
 */
public abstract class AbstractMethodCallStrategy implements IMethodCallStrategy {
	
	/**
	 * Returns the list of matchers that will attempt to match a given call by its kind.
	 * @return The list of matchers.
	 */
	protected abstract List<IMethodKindMatcher> getMethodKindMatchers();
	
	/**
	 * Returns the mocking strategy that will be used when validating candidate method calls.
	 * @return {@link IMockStrategy} instance.
	 */
	protected abstract IMockStrategy getMockStrategy();
	
	/**
	 * <p>Checks if a given method call should be entered.</p>
	 * <p>1. If the method being called is matched by any of the method kind matchers then continue to exploring it.</p>
	 * <p>2. Otherwise, check if target object of the method call is registered as a tracked target object.</p>
	 * <p>3.1. If it is not tracked, check if the call is excluded from mocking and track the target object if it is.</p>
	 * <p>3.2. Else, continue to track its region successors by additionally entering such method.</p>
	 * @param methodCallPathElement The method call being checked.
	 * @param ruleState The current rule state.
	 * @return {@code true} if the method should be entered; {@code false} otherwise.
	 */
	@Override
	public final boolean matchEnterToMethod(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) {
		IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
		// Any kind match enters the call right away, without a target-object lookup or any
		// tracking.
		if(getMethodKindMatchers().stream().anyMatch(matcher -> matcher.match(targetMethod))) return true;
		
		PathSimulationState simState = ruleState.getSimulationState();
		ITyped targetObject = methodCallPathElement.getMethodCall().getTargetObject();
		Region targetObjRegion = USimulationStateReading.getRegion(simState, targetObject);
		// Without a region for the target object, the call is never entered beyond the kind match.
		if(targetObjRegion == null) return false;
		if(ruleState.targetObjectOfEnteredCallIsTracked(targetObjRegion)) return true;
		else if(getMockStrategy().isExcludedFromMocking(methodCallPathElement, ruleState)){
			ruleState.trackTargetObjRegionOfEnteredCall(targetObjRegion);
			return true;
		}
		return false;
	}
}
