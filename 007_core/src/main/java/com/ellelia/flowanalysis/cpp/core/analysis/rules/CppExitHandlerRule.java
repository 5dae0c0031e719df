/*
 * Configures the shared handler rule for exit handlers. The enforcer is asked to check handlers of
 * type exit, and the cause text names that same handler.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractHandlerRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppExitHandlerRule extends AbstractHandlerRule
{
	public CppExitHandlerRule(String sAnalyzerId, IRuleDescription ruleDescription) 
	{
		super(sAnalyzerId, ruleDescription);
	}

	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params)
	{
		return new CppExitHandlerRuleEnforcer(params, this, "exit", Messages.EXIT_HANDLER_NAME);
	}
	

	@Override
	public String getDefaultCauseMessage() 
	{
		// Uses the same EXIT_HANDLER_NAME that is passed to the enforcer above, so the cause text
		// and the enforcer's messages name the same handler.
		return UFormat.format(Messages.CAUSE_MESSAGE_HANDLER, new Object[]{Messages.EXIT_HANDLER_NAME});
	}
	
}
