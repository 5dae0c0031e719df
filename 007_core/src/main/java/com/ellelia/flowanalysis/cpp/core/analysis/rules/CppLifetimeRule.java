/*
 * Composite rule that supplies the point message and single message pattern for lifetime
 * violations and delegates detection to CppLifetimeRuleEnforcer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppLifetimeRule extends CompositeRule {
  public CppLifetimeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  public String getDefaultPointMessage() {
    return Messages.LIFETIME_POINT_MESSAGE;
  }
  
  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.LIFETIME_MESSAGE};
  }
  
  /**
   * A new enforcer is created for each parameter map passed in, with this rule as its descriptor.
   */
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new CppLifetimeRuleEnforcer(params, this);
  }

}
