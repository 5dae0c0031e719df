/*
 * Declares the rule that reports reads of a union field other than the active one, with two error
 * patterns and an enforcer built from the given parameters. Its parameter map also carries a
 * boolean reportWhenReadingCharArray option, read from the test configuration the first time the
 * map is requested.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppNonActiveUnionFieldRule extends CompositeRule {

    /**
     * Cached parameter map, null until getRuleParametersMap first builds it.
     */
    private ParameterizableMap _parametersMap = null;

    public CppNonActiveUnionFieldRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public String getDefaultCauseMessage() {
        return Messages.PathStart_POINT;
    }

    public String getDefaultPointMessage() {
        return Messages.NON_ACTIVE_UNION_FIELD_IS_USED_POINT_MESSAGE;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] { Messages.NON_ACTIVE_UNION_FIELD_IS_USED_MESSAGE_01, Messages.NON_ACTIVE_UNION_FIELD_IS_USED_MESSAGE_02 };
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppNonActiveUnionFieldRuleEnforcer(params, this);
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        // Later calls return the same cached map, so the test-config option is added only once.
        if (_parametersMap != null) {
            return _parametersMap;
        }
        _parametersMap = super.getRuleParametersMap();
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportWhenReadingCharArray"); //$NON-NLS-1$
        return _parametersMap;
    }
}
