/*
 * Defines the composite rule for EOF comparison checks. It supplies the message texts and builds
 * the shared EofCompEnforcer on the bd-pb-eofcomp.xml model, with this rule as its descriptor.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.EofCompEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppEofCompRule extends CompositeRule 
{
	public CppEofCompRule(String sAnalyzerId, IRuleDescription ruleDescription) 
	{
		super(sAnalyzerId, ruleDescription);
	}

	
	@Override
	public String[] getErrorMessagePatterns()
	{
		return new String[]{Messages.EOF_COMP_MESSAGE}; 
	}
	
		
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params)
	{
		return new EofCompEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-eofcomp.xml"), params, this);
	}

	
	@Override
	public String getDefaultCauseMessage() 
	{
		return Messages.EOF_COMP_CAUSE;
	}
	
	
	@Override
	public DuplicateHandler getRulePostProcessor()
	{
		// The POINT_CAUSE duplicate handler is fixed here, independent of any global property,
		// unlike the fork-file rule, which reads one.
		return DuplicateHandler.POINT_CAUSE;
	}


	@Override
	public String getDefaultPointMessage() 
	{
		return Messages.EOF_COMP_POINT;
	}

}
