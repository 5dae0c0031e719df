/*
 * Defines a rule that reports calls matched by the bd-trs-thrdstr.xml model inside functions
 * registered as thread entries, checked by CppThreadUnwantedFunctionCallEnforcer. Apart from that
 * model file and its point and message texts, it matches CppThreadSynchronizationInit, and both
 * use the data race cause message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppThreadDestroyesSynchronizationResourcesRule extends CompositeRule {

    public CppThreadDestroyesSynchronizationResourcesRule(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppThreadUnwantedFunctionCallEnforcer(params, this, 
                CppCSFARuleStrategy.getModelStream("bd-trs-thrdstr.xml"));
    }
    
    @Override
    public String getDefaultPointMessage() {
    	return Messages.THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_POINT;
    }

    @Override
    public String getDefaultCauseMessage() {
    	return Messages.THREAD_DATA_RACE_CAUSE;
    }
    
    @Override
    public String[] getErrorMessagePatterns()
    {
      // The enforcer formats every report with the pattern at index 0, so this single entry is the
      // message users see.
      return new String[] { Messages.THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_MESSAGE };
    }
}
