/*
 * A composite rule that reports cyclic shared-pointer references. Each getEnforcer call builds a
 * new enforcer over the "res-csp.xml" model, with the given parameters and this rule passed as the
 * third argument.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppCyclicSharedPointerRefRule  extends CompositeRule {

  public CppCyclicSharedPointerRefRule(String sAnalyzerId, IRuleDescription ruleDescription){
    super(sAnalyzerId, ruleDescription);
  }

  public String[] getErrorMessagePatterns(){
    return new String[]{Messages.RES_CSP_MESSAGE};
  }

  public String getDefaultCauseMessage(){
    return Messages.PathStart_POINT;
  }

  public String getDefaultPointMessage(){
    return Messages.RES_CSP_POINT;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap params){
    // getModelStream wraps a new resource stream on each call, so enforcers never share one model
    // stream.
    return new CppCyclicSharedPointerRefRuleEnforcer(
        CppCSFARuleStrategy.getModelStream("res-csp.xml"), 
        params, 
        this);
  }
}
