/*
 * Rule for "signal" handlers registered for a configured list of signal numbers; getEnforcer
 * creates a CppSignalNoReturnRuleEnforcer with that list and the signal-handler message name.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractHandlerRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSignalNoReturnRule extends AbstractHandlerRule
{
	public static final String NORETURN_SIGNAL_HANDLERS_PARAM = "sigreturnSignalHandlers"; //$NON-NLS-1$

	public CppSignalNoReturnRule(final String sAnalyzerId, final IRuleDescription ruleDescription)
	{
		super(sAnalyzerId, ruleDescription);
	}

	public IRuleEnforcer getEnforcer(final ParameterizableMap params)
	{
		// The number list is taken from getRuleParametersMap rather than from params, so it
		// includes any value the override below adds from the test configuration.
		return new CppSignalNoReturnRuleEnforcer(params, this, "signal", Messages.SIGNAL_HANDLER_NAME, //$NON-NLS-1$
			getRuleParametersMap().getIntegersListValue(NORETURN_SIGNAL_HANDLERS_PARAM));
	}

	public String getDefaultCauseMessage()
	{
		// Fills the generic handler cause message with the signal handler name.
		return UFormat.format(Messages.CAUSE_MESSAGE_HANDLER, new Object[] { Messages.SIGNAL_HANDLER_NAME });
	}

	@Override
	protected ParameterizableMap getRuleParametersMap()
	{
		// Extends the inherited parameters with the sigreturnSignalHandlers integer list read from
		// the test configuration.
		final ParameterizableMap map = super.getRuleParametersMap();
		RuleTestConfigParamsReader.addIntegersListParamFromTestConfig(this, map, NORETURN_SIGNAL_HANDLERS_PARAM);
		return map;
	}
}
