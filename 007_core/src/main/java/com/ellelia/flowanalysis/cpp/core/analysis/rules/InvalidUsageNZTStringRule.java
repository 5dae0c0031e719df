/*
 * Registers the rule checked by InvalidUsageNZTStringRuleEnforcer and exposes one extra parameter,
 * a list of methods under the stringSensitiveFunctions key, read from the test configuration.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class InvalidUsageNZTStringRule extends CompositeRule {
    /**
     * Built on the first getRuleParametersMap call and returned unchanged afterwards.
     */
    private ParameterizableMap _parametersMap = null;
	public static final String ZTS_FUNCTIONS = "stringSensitiveFunctions";

	public InvalidUsageNZTStringRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	/**
	 * The enforcer receives the rule as its descriptor, which gives it the messages below.
	 */
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new InvalidUsageNZTStringRuleEnforcer(params, this);
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Later calls return the cached map, so the methods list is read from the test
		// configuration once and every caller shares the same map instance.
		if (_parametersMap != null) {
			return _parametersMap;
		}
		_parametersMap = super.getRuleParametersMap();
        RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, ZTS_FUNCTIONS, false);
        return _parametersMap;
	}

	public String getDefaultPointMessage() {
		return Messages.INVALID_USAGE_OF_NZTS_RULE_USAGE;
	}

	public String getDefaultCauseMessage() {
		return Messages.PathStart_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// The second pattern is used for strings known only as a whole: not initialized, or written with no known terminator.
		return new String[]{Messages.INVALID_USAGE_OF_NZTS_RULE_MESSAGE,
				Messages.INVALID_USAGE_OF_NZTS_RULE_MESSAGE_UNINITIALIZED};
	}
	
}
