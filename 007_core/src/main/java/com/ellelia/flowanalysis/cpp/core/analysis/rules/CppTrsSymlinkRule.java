/*
 * Builds this rule's enforcer from the bd-trs-symlink.xml model and supplies the cause, point and
 * message texts used in its reports. The inherited rule parameters map gains one boolean read from
 * the test configuration, so the map handed on to the enforcer can carry the third-party switch.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTrsSymlinkRule extends AbstractMultithreadingCompositeRule {

    /**
     * Key of the boolean that getRuleParametersMap copies from the test configuration; its string
     * value differs from the constant's name, so lookups must use this string.
     */
    public static final String PARAM_REPORT_ON_3RD_PARTY_FUNCTIONS = "reportOnThirdPartyMethods";

    public CppTrsSymlinkRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.TRS_SYMLINK_CAUSE_MESSAGE;
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.TRS_SYMLINK_POINT_MESSAGE;
    }

    @Override
    public String[] getErrorMessagePatterns() {
        // Callers see the two patterns in this array order, with the third-party variant second.
        return new String[] {
                Messages.TRS_SYMLINK_MESSAGE, Messages.TRS_SYMLINK_THIRD_PARTY_MESSAGE
        };
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // Each call builds a new enforcer around the stream that getModelStream returns for this
        // model file name.
        return new CppTrsSymlinkRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-trs-symlink.xml"), params, this);
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap result = super.getRuleParametersMap();
        // The parameter is added on top of whatever the superclass already put in the map, so the
        // inherited entries are kept.
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_REPORT_ON_3RD_PARTY_FUNCTIONS);
        return result;
    }
}
