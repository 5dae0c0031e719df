/*
 * Handler enforcer that answers the base class's capability questions with fixed values: the
 * handler may throw bad-alloc or other exceptions and may terminate execution, but may not return
 * to its caller.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public class CppTerminateHandlerRuleEnforcer extends AbstractCppHandlerRuleEnforcer {

	/**
	 * Protected, so it is created from this package, as CppTerminateHandlerRule does.
	 */
	protected CppTerminateHandlerRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
			String sRequiredTypeOfHandler, String sTypHandlerMessage) {
		super(parameters, descriptor, sRequiredTypeOfHandler, sTypHandlerMessage);
	}
	
	@Override
	protected boolean canThrowExceptionBadAlloc() {
		return true;
	}

	@Override
	protected boolean canThrowExceptionOther() {
		return true;
	}
	
	@Override
	protected boolean canTerminateExecution() {
		return true;
	}
	
	@Override
	protected boolean canReturnToCaller() {
		return false;
	}
}
