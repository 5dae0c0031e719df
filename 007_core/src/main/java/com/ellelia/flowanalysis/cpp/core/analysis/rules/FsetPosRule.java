/*
 * Registers the rule that checks fsetpos calls against positions recorded from fgetpos, building
 * its enforcer from the bd-pb-fsetpos.xml model and supplying its messages.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class FsetPosRule extends CompositeRule {
    public FsetPosRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new FsetPosRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-fsetpos.xml"),
                                       params, this);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // Order matters: the enforcer uses index 0 when no recorded fgetpos position is found and
        // index 1 when the recorded stream differs.
        return new String[]{Messages.FSETPOS_MESSAGE, Messages.FSETPOS_MESSAGE_2};
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.FSETPOS_POINT;
    }
}
