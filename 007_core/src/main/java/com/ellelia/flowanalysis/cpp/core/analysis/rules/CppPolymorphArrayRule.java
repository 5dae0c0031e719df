/*
 * Declares the polymorphic-array rule, which supplies two message patterns and creates a
 * CppPolymorphArrayRuleEnforcer with the given parameters.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppPolymorphArrayRule extends Rule {

    public CppPolymorphArrayRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // The enforcer uses index 0 for array deallocation and index 1 for element access and
        // pointer arithmetic.
        return new String[] {
                Messages.POLARR_MESSAGE_1, Messages.POLARR_MESSAGE_2
            };
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppPolymorphArrayRuleEnforcer(params, this);
    }
}
