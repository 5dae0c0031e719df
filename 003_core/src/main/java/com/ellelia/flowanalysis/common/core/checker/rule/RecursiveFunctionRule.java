/*
 * Declares a composite rule that hands recursion detection to RecursiveFunctionRuleEnforcer and
 * supplies the rule's cause, point and error messages.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RecursiveFunctionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Rule checks the function or method source for recursive call. 
 */
public class RecursiveFunctionRule extends CompositeRule {
  
  public RecursiveFunctionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a new enforcer from the given parameters, with this rule as its owner.
    return new RecursiveFunctionRuleEnforcer(params, this);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.RECURSIVE_METHOD_CALL;
  }
  
  @Override
  public String getDefaultPointMessage() {
    return Messages.RECURSIVE_METHOD_HEADER;
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    // One message pattern identifies this rule's reported violations.
    return new String[] { Messages.RECURSIVE_METHOD };
  }
}
