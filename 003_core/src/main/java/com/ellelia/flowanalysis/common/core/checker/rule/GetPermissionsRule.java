/*
 * Rule descriptor that hands path checking to GetPermissionsRuleEnforcer and supplies its
 * messages; it reports with the SuperclassNotCalled_MESSAGE pattern and does not use violation
 * validation.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.GetPermissionsRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

@SuppressWarnings("serial")
public class GetPermissionsRule extends Rule {

	public GetPermissionsRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	public String getDefaultCauseMessage() { return Messages.PATH_START_POINT; }
	
	@Override
	public String getDefaultPointMessage() { return Messages.Superclas_POINT; }
	
	@Override
	public String[] getErrorMessagePatterns() { return new String[] { Messages.SuperclassNotCalled_MESSAGE }; }

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The enforcer gets this rule as its descriptor, so reports use the messages defined here.
		return new GetPermissionsRuleEnforcer(params, this);
	}

	@Override
	public boolean usesViolationValidation() {
		return false;
	}
}
