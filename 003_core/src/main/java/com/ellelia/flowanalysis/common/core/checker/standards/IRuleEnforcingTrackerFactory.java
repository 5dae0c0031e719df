package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcingListener;

/**
 * Factory for listeners that track rule enforcement.
 */
public interface IRuleEnforcingTrackerFactory {

  /**
   * Creates and returns instance of {@link RuleEnforcingListener}
   *
   * @return {@link RuleEnforcingListener} instance
   */
  RuleEnforcingListener createRuleEnforcingTracker();

}
