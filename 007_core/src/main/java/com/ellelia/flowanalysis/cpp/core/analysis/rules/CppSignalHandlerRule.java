/*
 * Declares the C++ signal handler rule and its settings: a POSIX version value, a list of safe
 * methods and a report-on-signal flag, all added once to a cached parameter map. getEnforcer
 * stores the enforcer it creates. getRulePostProcessor builds a post-processor from that stored
 * enforcer and the parameters, and createNewRuleData uses such a post-processor. getEnforcer must
 * therefore run first, or the post-processor receives a null enforcer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppSignalHandlerRule extends Rule {

	// rule's parameters
	private ParameterizableMap _parametersMap = null;
	// rule's enforcer is needed in getRulePostProcessor
	private IRuleEnforcer _enforcerForPostProcess = null;

	public CppSignalHandlerRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Each call replaces the stored enforcer, so later post-processors use the most recently
		// created one.
		_enforcerForPostProcess = new CppSignalHandlerRuleEnforcer(params, this);
		return _enforcerForPostProcess;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Three message patterns are listed, one for each of the three point messages chosen from
		// the violation type.
		return new String[] { Messages.SIGHAN_MESSAGE_0, Messages.SIGHAN_MESSAGE_1, Messages.SIGHAN_MESSAGE_2 };
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.PATH_NAME_SIGNALREGISTRATION;
	}

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		// A new post-processor is built on each call; it captures whichever enforcer is stored at
		// that moment.
		return new CppSignalHandlerRulePostProcessor(this, _enforcerForPostProcess, getRuleParametersMap());
	}

	@Override
	public RuleEnforcerData<Object> createNewRuleData() {
		// Each rule data object gets its own post-processor, built from the current enforcer and
		// parameters.
		return new CppSignalHandlerRuleEnforcerData(getRulePostProcessor());
	}

	@Override
	public boolean usesViolationValidation() {
		return false;
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		if ( _parametersMap != null) {
			return _parametersMap;
		}
		_parametersMap = super.getRuleParametersMap();

		String sPosixVersion = "posixVersion";
		// The POSIX version is added as a single value, unlike the list and boolean settings
		// below.
		RuleTestConfigParamsReader.addParamFromTestConfig(this, _parametersMap, sPosixVersion);

		String sSafeMethods = "safeMethods"; 
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, sSafeMethods, false);

		String sOnlySignalReportFlg = "reportOnSignal";
		// The report-on-signal setting is read as a boolean.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, sOnlySignalReportFlg);

		return _parametersMap;
	}

}
