/*
 * Assignment simulator that writes one fixed unknown typed value into whatever target region it is
 * given, handing the state update to SimulationDirection; the same value object is reused on each
 * call.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public class UnknownValueAssignmentSimulator implements IAssignmentSimulator {

  public UnknownValueAssignmentSimulator(UnknownTypedValue unknownTypedValue) {
    _unknownTypedValue = unknownTypedValue;
  }

  public void simulate(ISimulationContext context, Region targetRegion) {
    SimulationDirection.executeUnknownValueAssignment(context, _unknownTypedValue,
        targetRegion);
  }

  private final UnknownTypedValue _unknownTypedValue;
}
