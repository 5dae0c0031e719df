/*
 * Declares the noexcept rule. It supplies messages and a single error pattern, and hands the
 * checking to a new NoExceptRuleEnforcer built from the parameters and this rule. The path start
 * is used as the cause and the function exit as the point, and violation validation is switched
 * off.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NoExceptRule extends Rule {
	
	public NoExceptRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	/**
	 * {@inheritDoc}
	 */
	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_START_POINT;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.FUNCTION_EXIT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getErrorMessagePatterns() {
		// Returns exactly one pattern. NoExceptRuleEnforcer formats element zero of the
		// descriptor's patterns with the method name.
		return new String[] {Messages.NOEXCEPT_MESSAGE};
	}

	/**
	 * {@inheritDoc}
	 */
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new NoExceptRuleEnforcer(params, this);
	}
	
	/**
	 * Always false, so this rule opts out of violation validation.
	 */
	public boolean usesViolationValidation() {
		return false;
	}
	
}
