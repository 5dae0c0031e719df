/*
 * Rule definition for the C++ array-pointer check that wires a CppArrPtrRuleEnforcer on the
 * "bd-pb-ptrarr.xml" model to one error pattern, a path-start cause message and an array-pointer
 * point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppArrPtrRule extends CompositeRule {
  public CppArrPtrRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  public String[] getErrorMessagePatterns() {
    // The enforcer formats index 0 of this array with a single argument, the printed constructor
    // target object, so this pattern must stay first.
    return new String[]{Messages.ARRPTR_MESSAGE};
  }

  public String getDefaultCauseMessage() {
    return Messages.PathStart_POINT;
  }

  public String getDefaultPointMessage() {
    return Messages.ARRPTR_POINT;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new CppArrPtrRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-ptrarr.xml"), params, this);
  }
}
