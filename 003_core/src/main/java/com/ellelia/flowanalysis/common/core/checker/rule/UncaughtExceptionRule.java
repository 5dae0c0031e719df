/*
 * Configures the uncaught-exception rule: it supplies message patterns, builds an
 * UncaughtExceptionRuleEnforcer per parameter set, and extends the rule parameters with an
 * aggressiveMode flag and a list of methods treated as not throwing.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.UncaughtExceptionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class UncaughtExceptionRule extends CompositeRule{
	
	/**
	 * Filled on the first getRuleParametersMap call and returned unchanged afterwards, so the
	 * test-config reads happen at most once per rule instance.
	 */
	private ParameterizableMap _parametersMap = null;
	
	public static final String NOT_THROWING_METHODS = "notThrowingMethods"; //$NON-NLS-1$
	
	/**
	 * Create a new rule instance.
	 * 
	 * @param sAnalyzerId - ID of the analyzer that contains this rule
	 * @param ruleDescription - the instance of {@link IRuleDescription} describing this rule
	 */
	public UncaughtExceptionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.UNCAUGHT_EXCEPTION_MESSAGE, Messages.UNCAUGHT_EXCEPTION_MESSAGE_UNKNOWN_TYPE};
	}
	
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}
	
	public String getDefaultPointMessage() {
		return Messages.UNCAUGHT_EXCEPTION_POINT;
	}
	
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new UncaughtExceptionRuleEnforcer(params, this);
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		
		if(_parametersMap != null){
			return _parametersMap;
		}
		
		// The parent's map is extended in place and cached, so every later caller sees the added
		// parameters.
		_parametersMap = super.getRuleParametersMap();
		
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "aggressiveMode"); //$NON-NLS-1$
		RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, NOT_THROWING_METHODS, false);
		
		return _parametersMap;
	}
	
}
