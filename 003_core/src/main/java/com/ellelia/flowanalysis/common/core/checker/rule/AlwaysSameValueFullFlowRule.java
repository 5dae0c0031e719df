/*
 * Composite rule for conditions whose compared values are always the same, along a full flow. It
 * delegates checking to AlwaysSameValueFullFlowRuleEnforcer and post-processing to the shared
 * AlwaysSameValueRulePostProcessor. The parameter map is built once with three boolean options
 * from test config. The rule data reads the constant-condition option from that cached map, so
 * getRuleParametersMap must run before createNewRuleData.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import static com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader.addBooleanParamFromTestConfig;

import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueFullFlowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Rule detecting unnecessary comparisons of always same values (full flow).
 */
public class AlwaysSameValueFullFlowRule extends CompositeRule {

	public AlwaysSameValueFullFlowRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.UNNECESSARY_CONDITION_POINT;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		// Two patterns, one for the general message and one for the constant-condition message.
		return new String[] { Messages.UNNECESSARY_CONDITION_MESSAGE, Messages.UNNECESSARY_CONDITION_MESSAGE_CONSTANT };
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new AlwaysSameValueFullFlowRuleEnforcer(params, this);
	}

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		return AlwaysSameValueRulePostProcessor.INSTANCE;
	}
	
	@Override
	public RuleEnforcerData<AlwaysSameValueRuleEnforcerData.Data> createNewRuleData() {
		// Reads the cached _parametersMap, which is null until getRuleParametersMap has run, so
		// calling this first throws NullPointerException. An absent value counts as false.
		// Example: no "violateOnConstantCondition" entry gives getBooleanValue null, so
		// reportOnConstantConditions is false.
		boolean reportOnConstantConditions = 
				_parametersMap.getBooleanValue("violateOnConstantCondition") != null ? //$NON-NLS-1$
						_parametersMap.getBooleanValue("violateOnConstantCondition").booleanValue() : false; //$NON-NLS-1$
		// Passes the same singleton post-processor that getRulePostProcessor returns.
		return new AlwaysSameValueRuleEnforcerData(getRulePostProcessor(), reportOnConstantConditions);
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Cached so the boolean options are added only once.
		if (_parametersMap != null) return _parametersMap;
		_parametersMap = super.getRuleParametersMap();
		// Only violateOnConstantCondition is read in this class; the other two options stay in the
		// map.
		addBooleanParamFromTestConfig(this, _parametersMap, "violateOnInnerConditions"); //$NON-NLS-1$
		addBooleanParamFromTestConfig(this, _parametersMap, "violateOnConstantCondition"); //$NON-NLS-1$
		addBooleanParamFromTestConfig(this, _parametersMap, "violateOnNoIf"); //$NON-NLS-1$
		return _parametersMap;
	}
	
	/**
	 * Declared last but set to null at construction. It is filled by the first
	 * getRuleParametersMap call.
	 */
	private ParameterizableMap _parametersMap = null;
}
