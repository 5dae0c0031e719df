/*
 * Registers the rule checked by InvalidReturnRuleEnforcer with the pb-invret.xml model, taking all
 * its messages from the shared rules package.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.InvalidReturnRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class InvalidReturnRule extends CompositeRule{
	public InvalidReturnRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	public String[] getErrorMessagePatterns() {
		// The name is fully qualified because this package has its own Messages class; the two
		// patterns are the ones named SAME and DIFFERENT.
		return new String[]{com.ellelia.flowanalysis.common.core.rules.Messages.INVALID_RETURN_MESSAGE_SAME,
			com.ellelia.flowanalysis.common.core.rules.Messages.INVALID_RETURN_MESSAGE_DIFFERENT};
	}

	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new InvalidReturnRuleEnforcer(CppCSFARuleStrategy.getModelStream("pb-invret.xml"),
				params, this);
	}
	
    /**
     * The cause and point messages also come from the shared Messages class, not this package's.
     */
    public String getDefaultCauseMessage() {
        return com.ellelia.flowanalysis.common.core.rules.Messages.INVALID_RETURN_CAUSE;
    }

    public String getDefaultPointMessage() {
        return com.ellelia.flowanalysis.common.core.rules.Messages.INVALID_RETURN_POINT;
    }
}
