/*
 * Defines a rule that reports calls matched by the bd-trs-thrinit.xml model inside functions
 * registered as thread entries, checked by CppThreadUnwantedFunctionCallEnforcer. It differs from
 * CppThreadDestroyesSynchronizationResourcesRule only in that model file and its point and message
 * texts.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppThreadSynchronizationInit extends CompositeRule {

    public CppThreadSynchronizationInit(String sAnalyzerId, IRuleDescription ruleDescription) {
        super(sAnalyzerId, ruleDescription);
    }

    @Override
    public IRuleEnforcer getEnforcer(ParameterizableMap params) {
        return new CppThreadUnwantedFunctionCallEnforcer(params, this, 
                CppCSFARuleStrategy.getModelStream("bd-trs-thrinit.xml"));
    }

    @Override
    public String getDefaultPointMessage() {
        return Messages.THREAD_CREATES_SYNCHRONIZATION_OBJECTS_POINT;
    }

    @Override
    public String getDefaultCauseMessage() {
        return Messages.THREAD_DATA_RACE_CAUSE;
    }
    
    @Override
    public String[] getErrorMessagePatterns()
    {
      // CppThreadUnwantedFunctionCallEnforcer reads only index 0 when it builds a violation, so
      // adding entries here would not change the reports.
      return new String[] { Messages.THREAD_CREATES_SYNCHRONIZATION_OBJECTS_MESSAGE };
    }
}
