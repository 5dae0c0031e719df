/*
 * Describes the lock-ordering rule, which reports locks taken in different orders in different
 * methods. getEnforcer creates a LockOrderingRuleEnforcer and keeps it in a field. The
 * post-processor, and the rule data built through it, are then given that same enforcer.
 * getEnforcer must be called before getRulePostProcessor or createNewRuleData, or the
 * post-processor receives null.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.LockOrderingRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Provides a description for <b>Locks are acquired in different order in other methods
 * which can cause a deadlock</b> fault.
 * @documented
 */
public class LockOrderingRule extends AbstractMultithreadingCompositeRule {

  /**
   * This field is overwritten on every getEnforcer call, so later post-processors only ever see
   * the most recent enforcer.
   */
  private IRuleEnforcer _enforcerForPostProcess = null;

  public LockOrderingRule(String sAnalyzerId, IRuleDescription description) {
    super(sAnalyzerId, description);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.LOCK_ORDER_MESSAGE,
                         Messages.LOCK_ORDER_MAIN_NODE_MESSAGE,
                         Messages.LOCK_ORDER_FIRST_LOCK_MESSAGE,
                         Messages.LOCK_ORDER_SECOND_LOCK_MESSAGE};
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.LOCK_ORDER_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.LOCK_ORDER_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    this._enforcerForPostProcess = new LockOrderingRuleEnforcer(new MultithreadingRuleParameters(), params, this);
    return this._enforcerForPostProcess;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    // Builds a new post-processor on each call, wrapping whatever enforcer the field holds at that
    // moment.
    return new LockOrderingRulePostProcessor(this, this._enforcerForPostProcess);
  }

  @Override
  public RuleEnforcerData<LockOrderingRulePostProcessor.Data> createNewRuleData() {
    return new LockOrderingRuleEnforcerData(getRulePostProcessor());
  }
}
