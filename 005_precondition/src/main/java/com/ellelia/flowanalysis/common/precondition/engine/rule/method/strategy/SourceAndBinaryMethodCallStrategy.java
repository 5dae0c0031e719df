/*
 * Sends each call to one of two strategies taken from the global properties, one for binary target
 * methods and one for all other calls.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;

public class SourceAndBinaryMethodCallStrategy implements IMethodCallStrategy {
	
	/**
	 * Both fields are resolved through the factory when the object is built, so later property
	 * changes do not affect an existing instance.
	 */
	private final IMethodCallStrategy _sourceIMethodStrategy = MethodCallsStrategyFactory.INSTANCE.getIMethodCallStrategyForSourceMethods();
	
	private final IMethodCallStrategy _binaryIMethodStrategy = MethodCallsStrategyFactory.INSTANCE.getIMethodCallStrategyForBinaryMethods();

	@Override
	public boolean matchEnterToMethod(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) {
		IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
		// A null target method is not treated as binary and goes to the source strategy.
		if(targetMethod != null && targetMethod.isBinary()) {
			return _binaryIMethodStrategy.matchEnterToMethod(methodCallPathElement, ruleState);
		}
		return _sourceIMethodStrategy.matchEnterToMethod(methodCallPathElement, ruleState);
	}
}
