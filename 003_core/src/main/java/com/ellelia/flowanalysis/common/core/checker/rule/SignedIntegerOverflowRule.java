package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IntegerWrongValueEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

@SuppressWarnings("nls")
public class SignedIntegerOverflowRule extends CompositeRule {

	/**
	 * Create a new rule instance.
	 * 
	 * @param sAnalyzerId
	 *            - ID of the analyzer that contains this rule
	 * @param ruleDescription
	 *            - the instance of {@link IRuleDescription} describing this rule
	 */
	public SignedIntegerOverflowRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.SIGNED_INTEGER_OVERFLOW_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Index 0 is the overflow message and index 1 the underflow message, so the order must
		// match how the enforcer picks patterns.
		return new String[] {Messages.SIGNED_INTEGER_OVERFLOW_MESSAGE,Messages.SIGNED_INTEGER_UNDERFLOW_MESSAGE};
	}

	@Override
	protected String getTrackedVariablesMessage() {
		return Messages.SIGNED_INTEGER_OVERFLOW_TRACKED_VAR;
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Both flags are added to the inherited parameters on every call, since this override
		// caches nothing.
		ParameterizableMap result = super.getRuleParametersMap();
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "violateOnOverflow");
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "violateOnUnderflow");
		return result;
	}

	/**
	 * Returns a new enforcer
	 *
	 * @param params
	 *            current parameters, passed to the enforcer
	 * @return an instance of the rule enforcer implementing this rule
	 */
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Passed as a named local so the meaning of this positional argument stays visible at the
		// call.
		boolean bCheckOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior = true;
		// Only the second flag is set, which limits checks to cases where signed overflow may
		// cause undefined behaviour; the other flags are false.
		return new IntegerWrongValueEnforcer(params, this, false, bCheckOnlyIfSignedIntegerOverflowMayCauseUndefinedBehavior, false, false);
	}
}
