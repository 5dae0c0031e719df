/*
 * Decides whether a method call is skipped for propagation: a call is skipped exactly when
 * UPathElement.isAnalysable reports it analysable with the rule listener's method info provider.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;

public class DefaultMethodPropagationGuide extends MethodPropagationGuide {

  @Override
  public boolean shouldBeSkipped0(MethodCallPathElement methodCall,
                                  RuleState ruleState) {
    return UPathElement.isAnalysable(methodCall, ruleState.getRuleListener().getMethodInfoProvider());
  }

}
