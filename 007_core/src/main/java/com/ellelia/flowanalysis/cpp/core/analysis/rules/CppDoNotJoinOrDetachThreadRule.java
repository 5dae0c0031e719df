/*
 * Defines a composite rule for C++ thread join and detach checks. It supplies one error message
 * pattern plus cause and point texts from Messages, and for each enforcer request it builds a
 * DoNotJoinOrDetachThreadEnforcer that reads the bd-trs-joindetach.xml model and gets this rule
 * back as its descriptor.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppDoNotJoinOrDetachThreadRule extends CompositeRule
{
	public CppDoNotJoinOrDetachThreadRule(String sAnalyzerId, IRuleDescription ruleDescription) 
	{
		super(sAnalyzerId, ruleDescription);
	}

	
	@Override
	public String[] getErrorMessagePatterns() 
	{
		return new String[]{Messages.DO_NOT_JOIN_OR_DETACH_MESSAGE};
	}
	
	
	@Override
	public String getDefaultCauseMessage() 
	{
		return Messages.DO_NOT_JOIN_OR_DETACH_CAUSE;
	}
	
	
	@Override
	public String getDefaultPointMessage() 
	{
		return Messages.DO_NOT_JOIN_OR_DETACH_POINT;
	}
	
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params)
	{
		// A new enforcer is built on every call, so the params given to one call do not carry over
		// into another enforcer.
		return new DoNotJoinOrDetachThreadEnforcer(CppCSFARuleStrategy.getModelStream("bd-trs-joindetach.xml"), params, this);
	}
	
}
