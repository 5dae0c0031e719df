/*
 * Tainted-data variant of AbstractSecurityRule. It builds a TaintedDataRuleEnforcer from the
 * cached matchers bundle, with getMaxPenalty fixed at 5. Subclasses must supply the model factory.
 * It picks a legacy or current error pattern from a per-rule global flag.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractTaintedDataRule extends AbstractSecurityRule {

	protected AbstractTaintedDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The anonymous subclass holds the penalty override. AbstractSensitiveDataRule builds the
		// same enforcer type without it.
		return new TaintedDataRuleEnforcer(getMatchersBundle(params), params, this) {
			@Override
			protected int getMaxPenalty() {
				return 5;
			}
		};
	}

	/**
	 * Redeclared so every subclass must provide its own factory. Otherwise getMatchersBundle would
	 * fall back to the dummy factory.
	 */
	@Override
	protected abstract AbstractTaintedDataModelFactory getFactory();

	@Override
	public String[] getErrorMessagePatterns() {
		// Checked per call for this rule's id, so toggling the flag switches the pattern without
		// rebuilding the rule.
		if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
			return new String[] { Messages.JavaTaintedDataRule_INJECTION_OF_TO };
		} else {
			return new String[] { Messages.TaintedDataRule_MessagePattern };
		}
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.TAINTED_DATA_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.TAINTED_DATA_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
	}

	@Override
	public String getTrackedVariablesMessage() {
		return Messages.TAINTED_DATA_RULE_VALUE;
	}

}
