/*
 * Defines a composite rule whose enforcement is delegated to SecureXmlReaderSettingsRuleEnforcer,
 * built from the analysis parameters and this rule. The remaining overrides supply fixed message
 * keys from Messages for the error pattern, the path start cause and the point where the reader is
 * used.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * This implementation of composite rule is used to check unsafe settings in xml readers.
 *
 */
public class SecureXmlReaderSettingsRule extends CompositeRule {

    public SecureXmlReaderSettingsRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] { Messages.SECURE_XML_READER_MESSAGE };
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // A new enforcer is created on each call, bound to the given params and to this rule.
        return new SecureXmlReaderSettingsRuleEnforcer(params, this);
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.PATH_START_POINT;
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.SECURE_XML_READER_USED_POINT_MESSAGE;
    }
}
