/*
 * Ties a path simulation context to one rule state of a simulation-based rule enforcer. The path
 * comes from that state, and the simulation guide is the state's rule listener. Deep cloning
 * points the cloned context at the clone of the same rule state, taken from the identity map
 * shared by the cloning pass.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationGuide;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * <code>PathSimulationContext</code> which has an additional reference to the rule state of
 * <code>SimulationBasedRuleEnforcer</code>.
 * 
 */
public class RuleEnforcingSimulationContext extends PathSimulationContext {

  private SimulationBasedRuleEnforcer.RuleState _ruleState = null;

  public RuleEnforcingSimulationContext(SimulationBasedRuleEnforcer.RuleState ruleState) {
    // The rule state must be non-null; its path becomes this context's path before the field is
    // set.
    super(ruleState.getPath());
    _ruleState = ruleState;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ISimulationGuide getGuide() {
    return _ruleState.getRuleListener();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    RuleEnforcingSimulationContext clone = (RuleEnforcingSimulationContext)super.deepClone(clones);
    // The rule state's clone is looked up in the map of this cloning pass, so the copied context
    // and the copied enforcer state refer to one shared copy, not to the original.
    clone._ruleState = (SimulationBasedRuleEnforcer.RuleState)clones.get(_ruleState);
    return clone;
  }
}
