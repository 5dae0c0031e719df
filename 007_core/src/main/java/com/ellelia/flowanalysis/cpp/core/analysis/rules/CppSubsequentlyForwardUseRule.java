/*
 * Configures the subsequent forward-use rule. It builds a single-function subsequent-use enforcer
 * from the "bd-pb-subseqfrwd.xml" model and supplies a duplicate handler together with its own
 * message texts.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppSubsequentlyForwardUseRule extends Rule
{
	public CppSubsequentlyForwardUseRule(String sAnalyzerId,
			IRuleDescription ruleDescription)
	{
		super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap parameters)
	{
		// A new model stream is opened on every getEnforcer call and handed to the enforcer being
		// built.
		final InputStream inModelDefinitionStream = CppCSFARuleStrategy.getModelStream("bd-pb-subseqfrwd.xml");  //$NON-NLS-1$
		return new SubsequentlyUseRuleEnforcerSingleFunction(inModelDefinitionStream, parameters, this);
	}
	
	@Override
	public DuplicateHandler getRulePostProcessor()
	{
		// A new duplicate handler is returned on every call.
		return new AbstractSubsequentlyUseRuleDuplicateHandler();
	}
	
	@Override
	public String[] getErrorMessagePatterns()
	{
		// Two patterns are returned; the enforcer picks one by index.
		return new String[] {
				Messages.SUBSEQ_FRWD_MESSAGE_1,
				Messages.SUBSEQ_FRWD_MESSAGE_2};
	}
	
	@Override
	public String getDefaultPointMessage()
	{
		return Messages.SUBSEQ_USE_POINT;
	}
	
	@Override
	public String getDefaultCauseMessage()
	{
		return Messages.SUBSEQ_FRWD_CAUSE;
	}

	/**
	 * Returns false, declaring that this rule does not use violation validation.
	 */
	public boolean usesViolationValidation()
	{
		return false;
	}
}
