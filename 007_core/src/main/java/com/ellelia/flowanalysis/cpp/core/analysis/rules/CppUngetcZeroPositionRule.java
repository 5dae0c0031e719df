/*
 * Composite rule for ungetc calls on a stream at position zero. It supplies one error pattern plus
 * point and cause texts, and builds its enforcer over the bd-pb-ungetc.xml model.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppUngetcZeroPositionRule extends CompositeRule {

    public CppUngetcZeroPositionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // This must remain the only pattern, or at least the first: the enforcer formats element
        // zero of this array with the stream's printed expression.
        return new String[] { Messages.UNGETC_ZERO_POSITION_MESSAGE };
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.UNGETC_ZERO_POSITION_POINT;
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.UNGETC_ZERO_POSITION_CAUSE;
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppUngetcZeroPositionRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-ungetc.xml"), params, this);
    }
}
