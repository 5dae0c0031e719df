/*
 * Statistical checked-return rule that takes its behaviour from its base class and only turns on
 * legacy messages.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.CheckedReturnStatRuleBase;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CheckedReturnStatRule extends CheckedReturnStatRuleBase {

  public CheckedReturnStatRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }
  
  @Override
  protected boolean canUseLegacyMessages() {
    // Always returning true makes the base class use its legacy message texts.
    return true;
  }
}
