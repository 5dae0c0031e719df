/*
 * Tainted-data console rule that passes true for the numerical-data flag. It chooses between a
 * legacy message and the shared security message pattern.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedConsoleRule extends CppTaintedDataRule
{
	public CppTaintedConsoleRule(String analyzerId, IRuleDescription description)
	{
		super(analyzerId, description, true);
	}

	@Override
	public String[] getErrorMessagePatterns()
	{
		// Uses the legacy text only when the global properties enable legacy messages for this
		// rule id.
		if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId()))
		{
			return new String[] {Messages.TAINTED_CONSOLE_ERROR_MESSAGE};
		}
		return new String[] {com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataConsoleRule_MessagePattern};
	}
}
