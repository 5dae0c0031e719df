/*
 * Declares the rule that checks new handlers. Its enforcer is created for the handler kind "new"
 * with the new-handler display name, and the default cause message is formatted with that same
 * name as its only argument.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractHandlerRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppNewHandlerRule extends AbstractHandlerRule {

    public CppNewHandlerRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppNewHandlerRuleEnforcer(params, this, "new", Messages.NEW_HANDLER_NAME); //$NON-NLS-1$
    }

    public String getDefaultCauseMessage() {
        return UFormat.format(Messages.CAUSE_MESSAGE_HANDLER, new Object[] { Messages.NEW_HANDLER_NAME });
    }
}
