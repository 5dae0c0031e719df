/*
 * Declares the revert-object rule as a composite rule. It creates a RevertObjectEnforcer from the
 * parameter map, supplies two message patterns and default path start and end messages, and fixes
 * duplicate handling to ALL.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RevertObjectEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class RevertObjectRule extends CompositeRule {

  public RevertObjectRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{Messages.REVOBJ_MESSAGE_1, Messages.REVOBJ_MESSAGE_2};
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.PATH_END_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new RevertObjectEnforcer(params, this);
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    return DuplicateHandler.ALL;
  }
}
