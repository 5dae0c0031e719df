/*
 * Declares the rule that reports negative values reaching parameters that must not be negative. It
 * supplies the default cause and point messages, the error patterns, and an enforcer built over
 * one model file.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppNegativeParamRule extends CompositeRule {

    public CppNegativeParamRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public String getDefaultPointMessage() {
        return Messages.NEGATIVE_PARAM_POINT;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // The order matters: the enforcer picks index 0 for a generic message, 1 when the
        // offending value is known, and 2 when a negative-returning method is known.
        return new String[] { Messages.NEGATIVE_PARAM_VIOL_GENERIC, Messages.NEGATIVE_PARAM_VIOL_VALUE, Messages.NEGATIVE_PARAM_VIOL_RETURNED };
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        final InputStream[] streams = { CppCSFARuleStrategy.getModelStream("api-negparam.xml") }; //$NON-NLS-1$

        return new CppNegativeParamRuleEnforcer(params, this, streams);
    }
}
