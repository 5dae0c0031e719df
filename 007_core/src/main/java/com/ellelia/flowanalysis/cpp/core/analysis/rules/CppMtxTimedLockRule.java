/*
 * Declares the timed-lock rule. It creates CppMtxTimedLockEnforcer over the bd-trs-timedlock.xml
 * model, adds two boolean report switches to its parameters, and wires into new rule data a
 * CppMtxTimedLockRulePostProcessor, which builds all violations. getEnforcer must run before
 * getRulePostProcessor or createNewRuleData, because the post-processor receives the enforcer
 * stored by the latest getEnforcer call and gets null otherwise.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppMtxTimedLockRule extends Rule {

	private IRuleEnforcer _enforcerForPostProcess;
	private ParameterizableMap _params;

	public CppMtxTimedLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	/**
	 * Only one pattern is given; the post-processor formats element 0 with the variable name.
	 */
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.MTX_TIMED_LOCK_MESSAGE };
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		this._enforcerForPostProcess = new CppMtxTimedLockEnforcer(params, this,
				CppCSFARuleStrategy.getModelStream("bd-trs-timedlock.xml")); //$NON-NLS-1$
		return _enforcerForPostProcess;
	}

	/**
	 * The map is built once and cached, so every later caller, including getRulePostProcessor,
	 * sees the same map with both switches added.
	 */
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if (_params != null) {
			return _params;
		}
		_params = super.getRuleParametersMap();

		/* Add possibility to change analysis report decision */
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _params,
				CppMtxTimedLockRulePostProcessor.REPORT_IF_CORRECT_AND_INCORRECT_INIT);
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _params,
				CppMtxTimedLockRulePostProcessor.REPORT_IF_NO_INIT);

		return _params;
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.MTX_TIMED_LOCK_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.MTX_TIMED_LOCK_POINT;
	}

	@Override
	public boolean usesViolationValidation() {
		return false;
	}

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		return new CppMtxTimedLockRulePostProcessor(getRuleParametersMap(), this, _enforcerForPostProcess);
	}

	@Override
	public RuleEnforcerData<CppMtxTimedLockVariableData> createNewRuleData() {
		return new CppMtxTimedLockEnforcerData(getRulePostProcessor());
	}
}
