package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.security.CommonTaintedDataUtil;
import com.ellelia.flowanalysis.common.core.rules.security.Propagation;

import java.util.Set;

public class TaintedReferredRegionsTrackedSet extends ReferredRegionsTrackedSet {

  public TaintedReferredRegionsTrackedSet(Set<Region> s, Propagation propagationRule, RuleState state) {
    super(s, propagationRule, state);
  }

  /**
   * Adds new region to the set.
   * 
   * Numerical regions are added to the connected tracked set instead
   * when this set does not accept numerical values.
   * 
   * @param reg region to add
   * @return 'true' if the region was added, 'false' - otherwise.
   */
  public boolean add(Region reg) {
    // The identity comparison only matches the Boolean.FALSE instance, so a missing NUMERICAL
    // value or some other Boolean object falls through to this set.
    if (CommonTaintedDataUtil.isNumerical(reg) && getValue("NUMERICAL") == Boolean.FALSE ) { //$NON-NLS-1$
      Integer connected = (Integer)getValue("CONNECTED"); //$NON-NLS-1$
      // CONNECTED must hold an index into the tracked sets list; if it is missing, unboxing throws
      // NullPointerException.
      return getState().getTrackedSetsArrayList().get(connected).add(reg);
    }
    return super.add(reg);
  }

}
