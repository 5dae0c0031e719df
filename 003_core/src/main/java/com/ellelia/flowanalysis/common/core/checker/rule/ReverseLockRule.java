/*
 * Declares the reverse-lock rule. It supplies a ReverseLockRuleEnforcer, built from new
 * MultithreadingRuleParameters and the given map, together with the message patterns and default
 * cause and point messages for its reports.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.forward.ReverseLockRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ReverseLockRule extends AbstractMultithreadingCompositeRule {

  public ReverseLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call creates its own MultithreadingRuleParameters instance.
    return new ReverseLockRuleEnforcer(new MultithreadingRuleParameters(), params, this);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // There are two patterns, a plain message and a wrapped one.
    return new String[]{Messages.REVLOCK_MESSAGE, Messages.REVLOCK_MESSAGE_WRAPPED};
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.REVLOCK_POINT;
  }
}
