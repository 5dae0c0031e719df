/*
 * Sets the outcome flags that the shared C++ handler enforcer is given for exit handlers. Of the
 * four, only returning to the caller is answered true, while bad-alloc exceptions, other
 * exceptions and termination are answered false.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public class CppExitHandlerRuleEnforcer extends AbstractCppHandlerRuleEnforcer 
{
	protected CppExitHandlerRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, String sRequiredTypeOfHandler, String sTypHandlerMessage) 
	{
		super(parameters, descriptor, sRequiredTypeOfHandler, sTypHandlerMessage);
	}

	
	@Override
	protected boolean canThrowExceptionBadAlloc() 
	{
		return false;
	}


	@Override
	protected boolean canThrowExceptionOther() 
	{
		return false;
	}


	@Override
	protected boolean canTerminateExecution() 
	{
		return false;
	}


	@Override
	protected boolean canReturnToCaller() 
	{
		return true;
	}

}
