/*
 * Configures the pointer-subtraction rule on top of the same CppPointerCompareRuleEnforcer and
 * model file bd-pb-ptrcmp.xml that the comparison rule uses, with only subtraction reporting
 * enabled. Its message patterns and point message are the PTRSUB ones. Its parameter map is built
 * once, extended with the aggressiveMode boolean and cached.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.LowerMessageIndexForTheSamePointRuleDuplicateHandler;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppPointerSubtractRule extends CompositeRule {
    /**
     * Cached map returned by getRuleParametersMap; it stays null until that method first runs.
     */
    private ParameterizableMap _parametersMap = null;

    public CppPointerSubtractRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] {
                Messages.PTRSUB_MESSAGE, Messages.PTRSUB_MESSAGE_AGGRESSIVE
        };
    }

    public String getDefaultPointMessage() {
        return Messages.PTRSUB_POINT;
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // These settings are fixed and not read from params: comparison functions, relational
        // operators and struct-field relatedness are off, so the shared enforcer reports only on
        // subtraction.
        CppPointerCompareRuleEnforcer.CppPointerCompareRuleEnforcerParams enforcerParams = new CppPointerCompareRuleEnforcer.CppPointerCompareRuleEnforcerParams();
        enforcerParams.bViolateOnComparisonFunctions = false;
        enforcerParams.bViolateOnRelationalOperators = false;
        enforcerParams.bViolateOnSubtraction = true;
        enforcerParams.bTreatPointersToFieldsOfTheSameStructRelated = false;
        return new CppPointerCompareRuleEnforcer(params, this, CppCSFARuleStrategy.getModelStream("bd-pb-ptrcmp.xml"), enforcerParams);
    }
    
    @Override
    protected ParameterizableMap getRuleParametersMap() {
        if (_parametersMap != null) {
            return _parametersMap;
        }

        // Starts from the inherited map and adds a single boolean key to it.
        _parametersMap = super.getRuleParametersMap();
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap,
                "aggressiveMode");

        return _parametersMap;
    }

    @Override
    public DuplicateHandler getRulePostProcessor() {
        // Receives the two PTRSUB patterns in the order getErrorMessagePatterns returns them.
        return new LowerMessageIndexForTheSamePointRuleDuplicateHandler(getErrorMessagePatterns());
    }

}
