package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;

import java.util.ArrayList;
import java.util.List;

/**
 * This strategy combines list of mock strategies into one mock strategy.
 * If any method call was exccluded from mocking by any mock strategy from list
 * then it will be rejected from mocking by this strategy.
 */
public class CompositeMockStrategy implements IMockStrategy {

	/** List of mock strategies */
	private List<IMockStrategy> _strategies = new ArrayList<IMockStrategy>();
	
	/**
	 * Creates composite mock strategy.
	 * @param strategies - List of mock strategies which will be composed into one
	 */
	public CompositeMockStrategy(List<IMockStrategy> strategies) {
		// The list is kept as given, not copied, so later changes to it by the caller change which
		// strategies are consulted.
		_strategies = strategies;
	}
	
	/**
	 * Checks if method call should be excluded from mocking. 
	 */
	@Override
	public boolean isExcludedFromMocking(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) {
		// Any single exclusion is enough; strategies after the first one that excludes are not
		// asked. An empty list never excludes anything.
		for (IMockStrategy strategy : _strategies) {
			if (strategy.isExcludedFromMocking(methodCallPathElement, ruleState)) {
				return true;
			}
		}
		return false;
	}

}
