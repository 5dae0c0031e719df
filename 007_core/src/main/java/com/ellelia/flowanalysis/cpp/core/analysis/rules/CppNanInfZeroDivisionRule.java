/*
 * Supplies the messages of a zero-division check and hands the analysis to
 * ZeroDivisionRuleEnforcer, building a new enforcer from the given parameters on each getEnforcer
 * call.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ZeroDivisionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppNanInfZeroDivisionRule extends CompositeRule {

	public CppNanInfZeroDivisionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.NANINF_DIVISION_MESSAGE_1, Messages.NANINF_DIVISION_MESSAGE_2 };
	}

	/**
	 * The cause text comes from the common rules package's Messages, not from this package's
	 * Messages class.
	 */
	@Override
	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_START_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.NANINF_POINT;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new ZeroDivisionRuleEnforcer(params, this, true);
	}
}
