/*
 * Callback invoked with a region found tainted, its binding key and the current rule state.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;

public interface ITaintedDataListener {

  boolean taintedRegionFound(final Region region, String bindingKey, RuleState ruleState);

}
