/*
 * Configures the pointer-comparison rule: it supplies the message texts, builds a
 * CppPointerCompareRuleEnforcer from the model file bd-pb-ptrcmp.xml and three boolean rule
 * parameters, and extends the inherited parameter map with the boolean keys it needs. The
 * parameter map is built on the first request and cached in a field, so later calls return the
 * same object. Subtraction checks are switched off here. The same enforcer class serves the
 * subtraction rule with the opposite settings.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.LowerMessageIndexForTheSamePointRuleDuplicateHandler;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppPointerCompareRule extends CompositeRule {

    /**
     * Cached result of getRuleParametersMap; it stays null until the first call builds it.
     */
    private ParameterizableMap _parametersMap = null;
    
    public CppPointerCompareRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] {
                Messages.PTRCMP_MESSAGE, Messages.PTRCMP_MESSAGE_AGGRESSIVE
        };
    }

    public String getDefaultPointMessage() {
        return Messages.PTRCMP_POINT;
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // Relational-operator reporting, comparison-function reporting and struct-field
        // relatedness come from params. Subtraction is fixed to false for this rule.
        CppPointerCompareRuleEnforcer.CppPointerCompareRuleEnforcerParams enforcerParams = new CppPointerCompareRuleEnforcer.CppPointerCompareRuleEnforcerParams();
        enforcerParams.bViolateOnComparisonFunctions = params.getBooleanValue("reportOnComparisonFunctions");
        enforcerParams.bViolateOnRelationalOperators = params.getBooleanValue("reportOnRelationalOperators");
        enforcerParams.bViolateOnSubtraction = false;
        enforcerParams.bTreatPointersToFieldsOfTheSameStructRelated = params.getBooleanValue("treatPointersToFieldsOfTheSameStructRelated");
        return new CppPointerCompareRuleEnforcer(params, this, CppCSFARuleStrategy.getModelStream( "bd-pb-ptrcmp.xml"),
                enforcerParams);
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        // Returning the cached map means the four boolean parameters are added to it only once.
        if (_parametersMap != null)
            return _parametersMap;
        
        _parametersMap = super.getRuleParametersMap();
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportOnRelationalOperators");
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportOnComparisonFunctions");
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap,
                "treatPointersToFieldsOfTheSameStructRelated");
        // aggressiveMode is added to the map but is not read in getEnforcer.
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "aggressiveMode");
        
        return _parametersMap;
    }

    @Override
    public DuplicateHandler getRulePostProcessor() {
        return new LowerMessageIndexForTheSamePointRuleDuplicateHandler(getErrorMessagePatterns());
    }
}
