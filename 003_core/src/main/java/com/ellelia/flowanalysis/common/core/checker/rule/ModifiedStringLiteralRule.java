/*
 * Defines the rule for modified string literals, supplying its cause, point, message pattern and
 * tracked-variable texts from Messages. Each getEnforcer call creates a new
 * ModifiedStringLiteralRuleEnforcer with the given parameters and this rule.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.ModifiedStringLiteralRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ModifiedStringLiteralRule extends CompositeRule {
	public ModifiedStringLiteralRule (String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	public String getDefaultCauseMessage() {
		return Messages.MODIFIED_STRING_LITERAL_CAUSE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.MODIFIED_STRING_LITERAL_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Builds a fresh one-element array on every call, so a caller that changes it does not
		// affect later calls.
		return new String[] { Messages.MODIFIED_STRING_LITERAL_MESSAGE };
	}

	@Override
	protected String getTrackedVariablesMessage() {
		return Messages.MODIFIED_STRING_LITERAL_TRACKED_VAR;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
		return new ModifiedStringLiteralRuleEnforcer(parameters, this);
	}
}
