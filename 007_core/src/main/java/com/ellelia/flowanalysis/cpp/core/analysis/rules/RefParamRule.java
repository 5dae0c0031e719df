/*
 * Declares the reference-parameter rule. It creates a RefParamRuleEnforcer from the parameter map
 * and this rule, and takes its cause, point and single error pattern from the shared core Messages
 * class.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class RefParamRule extends CompositeRule {
	
	public RefParamRule(String sAnalyzerId, IRuleDescription ruleDescription) {
			super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap parameterizableMap) {
		return new RefParamRuleEnforcer(parameterizableMap, this);
	}

	@Override
	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.REFPARAM_CAUSE;
	}	

	@Override
	public String getDefaultPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.FUNCTION_HEADER;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		// Only one pattern exists, so index 0 is the only valid one.
		return new String[]{
				com.ellelia.flowanalysis.common.core.rules.Messages.REFPARAM_MESSAGE
		};
	}
	@Override
	public DuplicateHandler getRulePostProcessor() {
		// Unlike NotInitializedUsageRule, this post-processor is fixed and does not depend on any
		// global property.
		return DuplicateHandler.POINT_MESSAGE;
	}
}
