/*
 * Configures the proper-resource-deallocation rule: one message pattern, its own point and cause
 * messages, and an enforcer built from the model file bd-res-baddealloc.xml. Duplicate violations
 * are handled by the predefined POINT_CAUSE handler.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppProperResourceDeallocationRule extends CompositeRule {

    public CppProperResourceDeallocationRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // A single pattern; unlike the pointer rules, nothing here passes the patterns to the
        // duplicate handler.
        return new String[] { Messages.RES_BADDEALLOC_MESSAGE };
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.RES_BADDEALLOC_POINT;
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.RES_BADDEALLOC_CAUSE;
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppProperResourceDeallocationRuleEnforcer(params, this,
                CppCSFARuleStrategy.getModelStream("bd-res-baddealloc.xml"));
    }

    @Override
    public DuplicateHandler getRulePostProcessor() {
        // Duplicates are resolved by the predefined POINT_CAUSE handler rather than by one built
        // from the message patterns.
        return DuplicateHandler.POINT_CAUSE;
    }

}
