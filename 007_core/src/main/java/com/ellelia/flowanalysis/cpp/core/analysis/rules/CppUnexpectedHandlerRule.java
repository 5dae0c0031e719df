/*
 * Handler rule for the unexpected handler. It reuses AbstractHandlerRule and tells its enforcer
 * which handler kind is required.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractHandlerRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppUnexpectedHandlerRule extends AbstractHandlerRule {

    public CppUnexpectedHandlerRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // The literal "unexpected" is the required handler type, and the handler's display name is
        // passed along for message text.
        return new CppUnexpectedHandlerRuleEnforcer(params, this, "unexpected", Messages.UNEXPECTED_HANDLER_NAME);
    }

    @Override
    public String getDefaultCauseMessage() {
        // The shared handler cause template gets the handler name filled into its single
        // placeholder.
        return UFormat.format(Messages.CAUSE_MESSAGE_HANDLER, new Object[] { Messages.UNEXPECTED_HANDLER_NAME });
    }
}
