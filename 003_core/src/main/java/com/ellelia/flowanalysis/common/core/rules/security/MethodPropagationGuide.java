/*
 * Caches a skip decision per target method: shouldBeSkipped asks the subclass hook only when the
 * call's target method differs by identity from the last one seen, and otherwise returns the
 * stored answer.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public abstract class MethodPropagationGuide {

  private boolean _shouldBeSkipped = false;
  private IModelMethod _targetMethod = null;

  /**
   * Single-entry cache compared by reference, so alternating between two methods recomputes each
   * time, and a different ruleState for the same method reuses the old answer.
   */
  public final boolean shouldBeSkipped(MethodCallPathElement methodCall,
                                       RuleState ruleState) {
    IModelMethod targetMethod = methodCall.getTargetMethod();
    if (_targetMethod != targetMethod) {
      _shouldBeSkipped = shouldBeSkipped0(methodCall, ruleState);
      _targetMethod = targetMethod;
    }

    return _shouldBeSkipped;
  }

  /**
   * Subclass hook holding the actual skip decision.
   */
  public abstract boolean shouldBeSkipped0(MethodCallPathElement methodCall,
                                           RuleState ruleState);

}
