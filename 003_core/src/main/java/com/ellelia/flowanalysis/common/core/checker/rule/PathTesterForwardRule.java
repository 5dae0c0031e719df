/*
 * Declares a rule that passes all checking to PathTesterForwardRuleEnforcer and supplies fixed
 * plain-text messages.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.PathTesterForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class PathTesterForwardRule extends Rule {
  
  public PathTesterForwardRule(String sAnalyzerId,IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a new enforcer from the given parameters, with this rule as its owner.
    return new PathTesterForwardRuleEnforcer(params, this);
  }

  @Override
  public boolean usesViolationValidation() {
    return false; // we do not need violation points validation
  }
  
  @Override
  public String getDefaultCauseMessage() {
    return "Suspicious point"; //$NON-NLS-1$
  }
  
  @Override
  public String getDefaultPointMessage() {
    return "Violation point"; //$NON-NLS-1$
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    // A single fixed pattern matches the error messages this rule produces.
    return new String[] { "Violation" }; //$NON-NLS-1$
  }
}
