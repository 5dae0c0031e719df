/*
 * Sensitive-data variant of AbstractSecurityRule. It enforces through TaintedDataRuleEnforcer with
 * the cached matchers bundle. It takes its messages from the security Messages class and picks a
 * legacy or current error pattern per rule. Its parameter map gets "dangerousMethods" and
 * "validatingMethods" lists from test config.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import static com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader.addMethodsListParamFromTestConfig;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractSensitiveDataRule extends AbstractSecurityRule {

	protected AbstractSensitiveDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// getMatchersBundle reuses the previous bundle when params equals the last map, so an
		// enforcer per call does not mean a new bundle per call.
		return new TaintedDataRuleEnforcer(getMatchersBundle(params), params, this);
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.SensitiveData_USAGE;
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.SensitiveData_SOURCE;
	}
	
	@Override 
	public String getTrackedVariablesMessage() {
		return Messages.SensitiveData_VALUE;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// The legacy flag is read on each call. It uses the same rule id that getMatchersBundle
		// checks, so the pattern and the bundle agree while the flag is unchanged.
		if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
			return new String[] { Messages.SensitiveData_LEAKAGE_OF_VIA };
		} else {
			return new String[] { Messages.SensitiveDataRule_MessagePattern };
		}
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Not cached here. Each call reruns the super chain, including
		// setDefaultSecurityParameters, before the two lists are added.
		ParameterizableMap result = super.getRuleParametersMap();
		addMethodsListParamFromTestConfig(this, result, "dangerousMethods", false); //$NON-NLS-1$
		addMethodsListParamFromTestConfig(this, result, "validatingMethods", false); //$NON-NLS-1$
		return result;
	}

}
