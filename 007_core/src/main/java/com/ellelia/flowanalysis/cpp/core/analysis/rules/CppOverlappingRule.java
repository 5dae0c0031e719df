/*
 * Describes the overlapping-blocks-assignment rule. It has one error pattern and fixed cause and
 * point messages. It adds the reportMemcpyOnly boolean, read from test configuration, to the rule
 * parameters. getEnforcer then uses that flag to choose which model file the enforcer is built
 * from.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * '<i>Overlapping blocks assignment</i>' rule description.
 * 
 */
public class CppOverlappingRule extends CompositeRule {
	
    public static final String REPORT_MEMCPY_ONLY = "reportMemcpyOnly";

    public CppOverlappingRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.OVERLAP_MESSAGE };
	}
	
	public String getDefaultCauseMessage() {
		return Messages.PathStart_POINT;
	}
	
	public String getDefaultPointMessage() {
		return Messages.OVERLAP_POINT;
	}

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        ParameterizableMap result = super.getRuleParametersMap();
        // Adding the flag here makes it present in the map that getEnforcer later reads.
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, REPORT_MEMCPY_ONLY);
        return result;
    }

    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // A true flag selects the memcpy-only model. Otherwise the full overlap model is loaded.
        String modelStream = params.getBooleanValue(REPORT_MEMCPY_ONLY) ? "bd-pb-overlap-memcpy-only.xml" : "bd-pb-overlap.xml";
        return new CppOverlappingRuleEnforcer(CppCSFARuleStrategy.getModelStream(modelStream), params, this);
    }
}
