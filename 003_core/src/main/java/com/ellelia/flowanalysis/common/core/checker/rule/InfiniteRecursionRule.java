/*
 * Rule descriptor whose path checking is done by InfiniteRecursionRuleEnforcer. It supplies the
 * recursive-call cause and header messages and the INFINITE_RECURSION pattern, and does not use
 * violation validation.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.InfiniteRecursionRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class InfiniteRecursionRule extends Rule {

	public InfiniteRecursionRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
		super(sAnalyzerId, ruleDescription);
	}

	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		// A new enforcer is built on each call with this rule as its descriptor.
		return new InfiniteRecursionRuleEnforcer( params, this );
	}

	public boolean usesViolationValidation() {
		return false;
	}

	public String getDefaultCauseMessage() { return Messages.RECURSIVE_METHOD_CALL; }
	
	public String getDefaultPointMessage() { return Messages.RECURSIVE_METHOD_HEADER; }
	
	public String[] getErrorMessagePatterns() { return new String[] { Messages.INFINITE_RECURSION }; }
}
