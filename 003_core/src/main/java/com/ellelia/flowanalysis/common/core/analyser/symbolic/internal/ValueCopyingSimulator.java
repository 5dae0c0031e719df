/*
 * Assignment simulator that copies the value held in one source region, fixed at construction,
 * into a target region supplied on each call through USimulationState.copyValue; getRhsRegion
 * exposes that source.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;

public final class ValueCopyingSimulator implements IAssignmentSimulator {

  public ValueCopyingSimulator(Region sourceRegion) {
    _sourceRegion = sourceRegion;
  }

  public void simulate(ISimulationContext context, Region targetRegion) {
    USimulationState.copyValue(context, _sourceRegion, targetRegion);
  }

  public Region getRhsRegion() {
    return _sourceRegion;
  }

  private final Region _sourceRegion;
}
