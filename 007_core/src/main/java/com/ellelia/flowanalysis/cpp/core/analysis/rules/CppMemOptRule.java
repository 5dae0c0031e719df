/*
 * Defines the BD-PB-MEMOPT C++ rule as a composite rule, which supplies the messages for its path
 * start, its points and its violations. Its enforcer is built from the rule's XML model stream,
 * the given parameters and this rule.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * C++ rule: BD-PB-MEMOPT.
 */
public class CppMemOptRule extends CompositeRule {

    public CppMemOptRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }
    
    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public String getDefaultPointMessage() {
        return Messages.MEMOPT_PointMessage;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] {Messages.MEMOPT_ViolationMessage};
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // The model is loaded through CppCSFARuleStrategy by file name each time an enforcer is
        // requested.
        return new CppMemOptRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-memopt.xml"), params, this);//$NON-NLS-1$
    }
}
