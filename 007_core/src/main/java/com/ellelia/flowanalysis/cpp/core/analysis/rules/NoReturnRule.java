/*
 * Declares the noreturn rule. It supplies messages and one error pattern, and gives each
 * getEnforcer call a new NoReturnRuleEnforcer built from the parameters and this rule. It mirrors
 * NoExceptRule but swaps the roles: here the function exit is the cause message and the function
 * header is the point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NoReturnRule extends Rule {
    
    public NoReturnRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public String getDefaultCauseMessage() {
        return com.ellelia.flowanalysis.common.core.rules.Messages.FUNCTION_EXIT;
    }

    public String getDefaultPointMessage() {
        return com.ellelia.flowanalysis.common.core.rules.Messages.FUNCTION_HEADER;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // Exactly one pattern is returned, in a new array on each call.
        return new String[]{Messages.NORETURN_MESSAGE};
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new NoReturnRuleEnforcer(params, this);
    }
    
    /**
     * Always false, matching NoExceptRule, so this rule opts out of violation validation.
     */
    public boolean usesViolationValidation() {
        return false;
    }
    
}
