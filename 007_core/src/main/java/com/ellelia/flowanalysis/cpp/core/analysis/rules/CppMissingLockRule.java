/*
 * Configures the missing-lock check for C++ by plugging the shared MissingLockRuleEnforcer,
 * post-processor and rule data into the multithreading composite rule. getEnforcer stores the
 * enforcer it creates, and the post-processor made later receives that stored instance. Rule
 * parameters are built on first request, with two extra test-config values, and then cached for
 * every later caller.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.checker.rule.MissingLockRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.checker.rule.MissingLockRulePostProcessor;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;

public class CppMissingLockRule extends AbstractMultithreadingCompositeRule {

	private ParameterizableMap _params;
	/**
	 * Set only by getEnforcer; each later call replaces it, and it stays null until the first
	 * call.
	 */
	private IRuleEnforcer _enforcerForPostProcess;

	public CppMissingLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Legacy messages give two patterns and current ones three, so callers must not assume a
		// fixed pattern count.
		if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
			return new String[] {
					Messages.MISSING_LOCK_ERROR_MESSAGE_1_OLD,
					Messages.MISSING_LOCK_ERROR_MESSAGE_2_OLD,
			};
		}

		return new String[] {
				Messages.MISSING_LOCK_ERROR_MESSAGE_1,
				Messages.MISSING_LOCK_ERROR_MESSAGE_2,
				Messages.MISSING_LOCK_ERROR_MESSAGE_3
		};
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.MISSING_LOCK_CAUSE_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		// The point message and the cause message share one text.
		return Messages.MISSING_LOCK_CAUSE_POINT;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		_enforcerForPostProcess = new MissingLockRuleEnforcer(new MultithreadingRuleParameters(), params, this);
		return _enforcerForPostProcess;
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_params != null) {
			return _params;
		}

		// Built once; later calls return this same map, including the two parameters added from
		// the test configuration.
		_params = super.getRuleParametersMap();
		RuleTestConfigParamsReader.addDecimalParamFromTestConfig(this, _params, "allowedUsagesInCriticalSections"); //$NON-NLS-1$
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this,_params, "compareLockedToUnlockedRatio"); //$NON-NLS-1$

		return _params;
	}

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		// Uses the enforcer last stored by getEnforcer, which is still null if getEnforcer has not
		// yet been called.
		return new MissingLockRulePostProcessor(getRuleParametersMap(), this, _enforcerForPostProcess);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public RuleEnforcerData<List<MissingLockVariableData>> createNewRuleData() {
		// A fresh post-processor is made for each new data object; the raw cast adapts the data
		// type to the declared generic return type.
		return (RuleEnforcerData) new MissingLockRuleEnforcerData(getRulePostProcessor());
	}

}
