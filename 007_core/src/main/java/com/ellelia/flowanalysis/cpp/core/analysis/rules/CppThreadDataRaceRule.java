/*
 * Defines the C++ thread data race rule. It supplies four message patterns and builds a
 * CppThreadDataRaceEnforcer fed by the bd-trs-thrdatarace.xml model stream. It adds the
 * reportOnParam and excluded test-config parameters to the inherited parameter map. Duplicate
 * reports are collapsed by point message, and a CommonThreadDataRule with the same analyzer id and
 * description is attached as an additional analyzer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppThreadDataRaceRule extends AbstractMultithreadingCompositeRule {

    public CppThreadDataRaceRule (String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns ()
    {
        // A new array is built on every call, so a caller that changes the returned array cannot
        // affect later calls.
        return new String[] { Messages.THREAD_DATA_RACE_MESSAGE_0, 
                              Messages.THREAD_DATA_RACE_MESSAGE_1,
                              Messages.THREAD_DATA_RACE_MESSAGE_2,
                              Messages.THREAD_DATA_RACE_MESSAGE_3 };

    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // Each call creates a fresh enforcer, and the model stream is requested again from
        // CppCSFARuleStrategy by file name.
        return new CppThreadDataRaceEnforcer(params, this, 
            CppCSFARuleStrategy.getModelStream("bd-trs-thrdatarace.xml"));
    }
    
    @Override
    protected ParameterizableMap getRuleParametersMap () {
        // Unlike CppTrsDoNotDestroyLockRule, this map is not cached: each call rebuilds it from
        // the superclass and reads the test config again.
        ParameterizableMap map = super.getRuleParametersMap();
        // reportOnParam is added as a boolean, while excluded is added through the untyped reader.
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "reportOnParam");
        RuleTestConfigParamsReader.addParamFromTestConfig(this, map, "excluded");
        return map;
    }
    
    @Override
    public DuplicateHandler getRulePostProcessor()
    {
      return DuplicateHandler.POINT_MESSAGE;
    }

    @Override
    public CompositeRule getAdditionalAnalyzer() {
        // A new CommonThreadDataRule is built on each call and shares this rule's analyzer id and
        // rule description.
        return new CommonThreadDataRule(getAnalyzerId(),
                getRuleDescription());
    }
}
