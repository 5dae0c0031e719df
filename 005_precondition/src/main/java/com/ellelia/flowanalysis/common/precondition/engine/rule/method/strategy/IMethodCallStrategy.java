/*
 * Decides whether the analysis enters a method call; having one abstract method lets lambdas act
 * as strategies.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;

public interface IMethodCallStrategy {
	
	boolean matchEnterToMethod(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState);
	
	/**
	 * Both constants ignore their arguments and return a fixed answer.
	 */
	IMethodCallStrategy ENTER_ALL = (methodCallPathElement, ruleState) -> true;
	
	IMethodCallStrategy ENTER_NONE = (methodCallPathElement, ruleState) -> false;
}
