/*
 * Abstract rule for thread starts in .NET code. It supplies a DotNetThreadStartRuleEnforcer built
 * from the parameter map and this rule, plus the thread-start message pattern and the cause and
 * point texts, and it switches violation validation off. Subclasses provide the rule description.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Thread start rule of .NET.
 */
public abstract class AbstractDotNetThreadStartRule extends Rule {

	public AbstractDotNetThreadStartRule(IRuleDescription ruleDescription) {
		// The analyzer id is read from the description, so both superclass arguments come from one
		// object.
		super(ruleDescription.getAnalyzerId(), ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap paramMap) {
		return new DotNetThreadStartRuleEnforcer(paramMap, this);
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.THREAD_START_MESSAGE};
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.THREAD_START_CAUSE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.THREAD_START_POINT;
	}

	@Override
	public boolean usesViolationValidation() {
		return false;
	}
}
