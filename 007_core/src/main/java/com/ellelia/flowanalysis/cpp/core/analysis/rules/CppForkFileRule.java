/*
 * Defines the multithreading composite rule built on the bd-trs-forkfile.xml model. It offers two
 * message patterns to CppForkFileRuleEnforcer and picks its duplicate handling from a global
 * property each time it is asked.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppForkFileRule extends AbstractMultithreadingCompositeRule 
{
	
	public CppForkFileRule(String sAnalyzerId, IRuleDescription ruleDescription) 
	{
		super(sAnalyzerId, ruleDescription);
	}

	
	@Override
	public String getDefaultCauseMessage() 
	{
		return Messages.TRS_FORKFILE_POINT_MESSAGE;
	}

	
	@Override
	public String getDefaultPointMessage() 
	{
		return Messages.TRS_FORKFILE_CAUSE_MESSAGE;
	}

	
	@Override
	public String[] getErrorMessagePatterns() 
	{
		// Index 1 holds the pattern whose name marks a message covering two paths. The enforcer
		// decides which of the two patterns is used.
		return new String[]{Messages.TRS_FORKFILE_MESSAGE, Messages.TRS_FORKFILE_MESSAGE_TWO_PATHS};
	}

	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) 
	{
		return new CppForkFileRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-trs-forkfile.xml"), params, this);
	}

	
	@Override
	public DuplicateHandler getRulePostProcessor()
	{
		// Returns POINT when the global property asks for one violation per point, and POINT_CAUSE
		// otherwise. The property is read on every call, so a change takes effect the next time
		// the post-processor is requested.
		return FAGlobalProperties.INSTANCE.reportOneViolationPerPoint() ? DuplicateHandler.POINT : DuplicateHandler.POINT_CAUSE;
	}
}
