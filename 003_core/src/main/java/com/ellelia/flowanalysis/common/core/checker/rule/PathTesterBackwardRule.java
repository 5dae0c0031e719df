package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.PathTesterBackwardRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Backward path testing rule that uses the default tracked variables messages and no violation
 * validation. Its error pattern is "Violation".
 */
public class PathTesterBackwardRule extends Rule{
	/**
	 * Creates a rule object.
	 * 
	 * @param sAnalyzerId
	 *            an ID of analyzer associated with this rule
	 * @param ruleDescription
	 *            description of the rule
	 */
	public PathTesterBackwardRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new PathTesterBackwardRuleEnforcer(params, this);
	}

	@Override
	public boolean usesViolationValidation() {
		return false;
	}

	@Override
	public String getDefaultCauseMessage() {
		return "Suspicious point"; //$NON-NLS-1$
	}
	
	@Override
	public String getDefaultPointMessage() {
		return "Violation point"; //$NON-NLS-1$
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {"Violation"}; //$NON-NLS-1$
	}
}
