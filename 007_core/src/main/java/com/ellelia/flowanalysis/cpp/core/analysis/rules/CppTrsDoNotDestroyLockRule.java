/*
 * Defines the do-not-destroy-lock rule. It supplies its message, point and cause texts and extends
 * the inherited parameter map with a finishEnsuringMethods method list read from the test
 * configuration. It creates a CppTrsDoNotDestroyLockEnforcer with fresh
 * MultithreadingRuleParameters and the given parameters. Duplicate reports are handled by point
 * message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTrsDoNotDestroyLockRule extends AbstractMultithreadingCompositeRule {

    /**
     * Cached map: it is built on the first getRuleParametersMap call and then returned unchanged,
     * so the test configuration is read only once per rule instance.
     */
    private ParameterizableMap parametersMap = null;

    /**
     * The enforcer reads its parameter under its own constant, so this key must keep the same text
     * or the method list never reaches it.
     */
    private static final String FINISH_ENSURING_METHODS = "finishEnsuringMethods";
    
    public CppTrsDoNotDestroyLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public String[] getErrorMessagePatterns() {
        return new String[] { Messages.TRS_DESTROY_LOCK_MESSAGE };
    }
    
    @Override
    public String getDefaultCauseMessage(){
        return Messages.PathStart_POINT;
    }
    
    @Override
    public String getDefaultPointMessage(){
        return Messages.TRS_DESTROY_LOCK_POINT;
    }

    @Override
    protected ParameterizableMap getRuleParametersMap() {
        if (parametersMap != null) {
            return parametersMap;
        }
        parametersMap = super.getRuleParametersMap();
        
        // The method list is added to the cached map once, with the last argument false.
        RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, parametersMap, FINISH_ENSURING_METHODS, false);
        return parametersMap;
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        // Each enforcer gets its own new MultithreadingRuleParameters, which the enforcer uses to
        // build the mutex models.
        return new CppTrsDoNotDestroyLockEnforcer(new MultithreadingRuleParameters(), params, this);
    }
    
    @Override
    public DuplicateHandler getRulePostProcessor()
    {
      return DuplicateHandler.POINT_MESSAGE;
    }
}
