/*
 * Declares the rule for atomics used before they are initialized. It supplies usage, source and
 * tracked-variable messages, a single error pattern, and an enforcer built over one model file.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Rule, which finds execution paths, in which atomic with store safety property is used without previous initialization.
 */
public class CppNotInitializedAtomicUsageRule extends CompositeRule {

    public CppNotInitializedAtomicUsageRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public String getDefaultPointMessage() {
        return Messages.NOT_INITIALIZED_USAGE_RULE_USAGE;
    }

    public String getDefaultCauseMessage() {
        return Messages.NOT_INITIALIZED_USAGE_RULE_SOURCE;
    }

    /**
     * Label for tracked variables, given alongside the default point and cause messages.
     */
    public String getTrackedVariablesMessage() {
        return Messages.NOT_INITIALIZED_USAGE_RULE_VALUE;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] { Messages.NOT_INITIALIZED_ATOMIC_USAGE_RULE_MESSAGE_1 };
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppNotInitializedAtomicUsageRuleEnforcer(params, this, CppCSFARuleStrategy.getModelStream("bd-pb-notinit-store.xml")); //$NON-NLS-1$
    }
}
