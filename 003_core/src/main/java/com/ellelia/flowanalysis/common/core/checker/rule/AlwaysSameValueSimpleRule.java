/*
 * Rule for conditions whose compared values are always the same, in the simple form and not a
 * composite rule. It uses AlwaysSameValueSimpleRuleEnforcer and the same post-processor, messages
 * and three boolean options as the full-flow rule. It turns off violation validation and returns
 * descriptor ordinal 1. As in the full-flow rule, the parameter map must be built before
 * createNewRuleData reads it.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import static com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader.addBooleanParamFromTestConfig;

import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueSimpleRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Rule detecting unnecessary comparisons of always same values (simple).
 */
public class AlwaysSameValueSimpleRule extends Rule {

	public AlwaysSameValueSimpleRule(String sAnalyzerId, IRuleDescription description) {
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
		return new String[] { Messages.UNNECESSARY_CONDITION_MESSAGE, Messages.UNNECESSARY_CONDITION_MESSAGE_CONSTANT };
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The enforcer gets the map passed in, not necessarily the cached _parametersMap.
		return new AlwaysSameValueSimpleRuleEnforcer(params, this);
	}

	@Override
	public boolean usesViolationValidation() {
		// Violation validation is off for this rule.
		return false;
	}

	@Override
	public IRulePostProcessor getRulePostProcessor() {
		return AlwaysSameValueRulePostProcessor.INSTANCE;
	}
	
	@Override
	public RuleEnforcerData<AlwaysSameValueRuleEnforcerData.Data> createNewRuleData() {
		// Depends on _parametersMap having been set by getRuleParametersMap; before that it is
		// null and this line throws. An absent option yields false.
		boolean reportOnConstantConditions = 
				_parametersMap.getBooleanValue("violateOnConstantCondition") != null ? //$NON-NLS-1$
						_parametersMap.getBooleanValue("violateOnConstantCondition").booleanValue() : false; //$NON-NLS-1$
		return new AlwaysSameValueRuleEnforcerData(getRulePostProcessor(), reportOnConstantConditions);
	}
	
	@Override
	public int getDecriptorOrdinalNumber() {
		// Fixed at 1; AlwaysSameValueFullFlowRule does not override this method.
		return 1;
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Cached, so the three options are added to the inherited map once and the same instance
		// is returned afterwards.
		if (_parametersMap != null) return _parametersMap;
		_parametersMap = super.getRuleParametersMap();
		// Only violateOnConstantCondition is read in this class; the other two options are only
		// added to the map.
		addBooleanParamFromTestConfig(this, _parametersMap, "violateOnInnerConditions"); //$NON-NLS-1$
		addBooleanParamFromTestConfig(this, _parametersMap, "violateOnConstantCondition"); //$NON-NLS-1$
		addBooleanParamFromTestConfig(this, _parametersMap, "violateOnNoIf"); //$NON-NLS-1$
		return _parametersMap;
	}
	
	/**
	 * Starts as null and is filled on the first getRuleParametersMap call; createNewRuleData reads
	 * it.
	 */
	private ParameterizableMap _parametersMap = null;
}
