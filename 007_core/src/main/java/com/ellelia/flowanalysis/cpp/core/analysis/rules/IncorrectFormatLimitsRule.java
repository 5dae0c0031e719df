/*
 * Builds a NewIncorrectFormatOverflowRuleEnforcer from two models, bd-pbugs-overffmt.xml and
 * bd-pb-array.xml, and supplies the buffer-overflow messages it reports with.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewIncorrectFormatOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class IncorrectFormatLimitsRule extends ArrayOverflowRule {
    public IncorrectFormatLimitsRule(String sAnalyzerId, IRuleDescription description) {
        super(sAnalyzerId, description);
    }

    @Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // The two model streams are passed in this order, ahead of the parameters and the rule
        // itself as descriptor.
        return new NewIncorrectFormatOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pbugs-overffmt.xml"), //$NON-NLS-1$
                                                          CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"),  //$NON-NLS-1$
                                                          params, this) {
            // Each report is presented from the violation and its important points only, with null
            // for the remaining argument.
            @Override
            public IPresentationProvider getPresentationProvider(IViolation violation) {
                return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
            }
        };
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // Two patterns, one for sizes in bytes and one for element counts; the array positions
        // identify which is which, so their order is significant.
        return new String[]{Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES,
                            Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS};
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.BUFFER_OVERFLOW_RULE_POINT;
    }
}
