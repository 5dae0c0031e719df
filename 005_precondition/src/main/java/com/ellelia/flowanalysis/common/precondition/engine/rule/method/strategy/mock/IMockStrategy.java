package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;

/**
 * Common interface for strategies on functions calls mocking.
 */
public interface IMockStrategy {
	
	/**
	 * This function check if method calls should be excluded from mocking. 
	 * Therefore method call will not be considered by precondition rule.
	 * @param methodCallPathElement - Method call which should be checked if will be excluded from mocking
	 * @param ruleState - State of precondition rule 
	 * @return true if method call should be excluded from mocking
	 */
	public boolean isExcludedFromMocking(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) ;
}
