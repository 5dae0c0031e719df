/*
 * Holds the parameter-processing fragment used by tainted data rule enforcers and passes method
 * calls to it. The subclass factory builds the fragment on first use and each later call reuses
 * it; the shorter overload fills in the rule state's default tracked set. The composite fragment
 * runs its parts in order and stops at the first part that returns false.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * A pluggable collection of code fragments used by tainted data rule enforcers.
 */
public abstract class TaintedDataFragments {

  /**
   * Null until the first processParametersFragment call, which creates it through the factory
   * method.
   */
  private ITaintedDataRuleFragment _parametersFragment = null;

  protected TaintedDataFragments() {
    super();
  }

  protected abstract ITaintedDataRuleFragment createParametersProcessingFragments();

  public final void processParametersFragment(MethodCallPathElement methodCall,
      SimulationBasedRuleEnforcer.RuleState ruleState, Propagation propagation) {
    // Equivalent to the four-argument form with the rule state's default tracked set as the
    // tainted set.
    processParametersFragment(methodCall, ruleState, ruleState.getDefaultTrackedSet(), propagation);
  }

  public final void processParametersFragment(MethodCallPathElement methodCall,
      SimulationBasedRuleEnforcer.RuleState ruleState, TrackedSet taintedSet, Propagation propagation) {
    getParametersProcessingFragments().process(methodCall, ruleState, taintedSet, propagation);
  }

  private ITaintedDataRuleFragment getParametersProcessingFragments() {
    if (_parametersFragment == null) {
      _parametersFragment = createParametersProcessingFragments();
    }
    return _parametersFragment;
  }

  public static interface ITaintedDataRuleFragment {
    public boolean process(MethodCallPathElement methodCall, SimulationBasedRuleEnforcer.RuleState ruleState,
        TrackedSet taintedSet, Propagation propagation);
  }
  
  static class CompositeTaintedDataRuleFragment implements ITaintedDataRuleFragment {

    private final ITaintedDataRuleFragment[] _fragments;
    
    
    /**
     * The varargs array is stored as given; the order of its entries is the order of processing.
     */
    public CompositeTaintedDataRuleFragment(ITaintedDataRuleFragment... fragments) {
      _fragments = fragments;
    }

    @Override
    public boolean process(MethodCallPathElement methodCall,
        SimulationBasedRuleEnforcer.RuleState ruleState, TrackedSet taintedSet, Propagation propagation ) {
      _ENFORCE_FRAGMENTS_METER.start();
      try {
        // stops at the first fragment that does not let processing continue
        for (int i = 0; i < _fragments.length; ++i) {
          if( !_fragments[i].process(methodCall, ruleState, taintedSet, propagation) ) {
            return true;
          }
        }
      } finally {
        // Stopped in finally so the meter is balanced even when a fragment throws.
        _ENFORCE_FRAGMENTS_METER.stop();
      }
      return false;
    }

    /**
     * One meter shared by all composite instances, so its timing covers every composite's
     * processing.
     */
    private static final PerformanceMeter _ENFORCE_FRAGMENTS_METER = UProfiler.getMeter("TaintedDataFragments.enforceFragments");
  }
}
