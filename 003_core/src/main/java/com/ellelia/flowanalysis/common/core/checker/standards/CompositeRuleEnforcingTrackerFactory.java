/*
 * Builds composite trackers: each call asks every wrapped factory, in order, for a new tracker and
 * wraps the results in a CompositeRuleEnforcingTracker. With no factories, the composite holds an
 * empty array and ignores all events.
 */
package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcingListener;

public class CompositeRuleEnforcingTrackerFactory implements IRuleEnforcingTrackerFactory {
  IRuleEnforcingTrackerFactory[] _enforcingTrackerFactories;

  public CompositeRuleEnforcingTrackerFactory(IRuleEnforcingTrackerFactory... enforcingTrackerFactories) {
    _enforcingTrackerFactories = enforcingTrackerFactories;
  }

  @Override
  public RuleEnforcingListener createRuleEnforcingTracker() {
    // Listener i comes from factory i, so factory order becomes notification order.
    RuleEnforcingListener[] listeners = new RuleEnforcingListener[_enforcingTrackerFactories.length];
    for (int i = 0; i < _enforcingTrackerFactories.length; i++) {
      listeners[i] = _enforcingTrackerFactories[i].createRuleEnforcingTracker();
    }
    return new CompositeRuleEnforcingTracker(listeners);
  }
}
