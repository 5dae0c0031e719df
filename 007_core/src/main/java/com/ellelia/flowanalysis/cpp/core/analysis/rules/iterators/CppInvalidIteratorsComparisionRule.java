/*
 * Declares a composite rule that flags comparisons of iterators. Its enforcer is built from one
 * iterator model stream, and the rule supplies the default cause message, the point message and a
 * single error message pattern for reports.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppInvalidIteratorsComparisionRule extends CompositeRule{

    public CppInvalidIteratorsComparisionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
        // Each call builds a new enforcer, passing this rule as the descriptor and a one-element
        // stream array that the enforcer reads both of its models from.
        return new CppInvalidIteratorsComparisionRuleEnforcer(parameters, this, new InputStream[] {
                CppCSFARuleStrategy.getModelStream("bd-co-itmod.xml")});
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public String getDefaultPointMessage() {
        return Messages.InvalidIteratorComparisionRule_POINT;
    }

    @Override
    public String[] getErrorMessagePatterns(){
        return new String[]{Messages.InvalidIteratorComparisionRule_ERROR_MESSAGE_0};
    }
}
