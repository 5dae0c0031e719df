package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.checker.rule.UnreachableMethodRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppUnreachableMethodRule extends UnreachableMethodRule {

    // indicates whether public functions and methods should be reported
    public static final String PARAM_MEMBER_PUBLIC_ACCESS = "public";
    // indicates whether protected functions and methods should be reported
    public static final String PARAM_MEMBER_PROTECTED_ACCESS = "protected";
    // indicates whether private functions and methods should be reported
    public static final String PARAM_MEMBER_PRIVATE_ACCESS = "private";
    // indicates whether virtual functions should be reported
    public static final String PARAM_MEMBER_VIRTUAL = "virtual";
    // indicates whether non-member functions with internal linkage should be reported
    public static final String PARAM_NONMEMBER_INTERNAL_LINKAGE = "internal_linkage";
    // indicates whether non-member functions with external linkage should be reported
    public static final String PARAM_NONMEMBER_EXTERNAL_LINKAGE = "global";
    // indicates whether methods and functions declared inside templates should be ignored
    public static final String PARAM_IGNORE_TEMPLATE = "ignore_template";

    public CppUnreachableMethodRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppUnreachableMethodRuleEnforcer(params, this);
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap result = super.getRuleParametersMap();
        // Every option is read as a boolean and passed into the parameter map that the enforcer
        // reads.
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_MEMBER_PUBLIC_ACCESS);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_MEMBER_PROTECTED_ACCESS);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_MEMBER_PRIVATE_ACCESS);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_MEMBER_VIRTUAL);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_NONMEMBER_EXTERNAL_LINKAGE);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_NONMEMBER_INTERNAL_LINKAGE);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_IGNORE_TEMPLATE);
        return result;
    }
}
