/*
 * Models a reallocation call by reading the source operand's region and the requested length value
 * from the top call-stack frame. It then hands both to a ReallocSimulator, which performs the
 * effect when it is run.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.models;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReallocSimulator;

public final class ReallocationMethodProcessor implements IModelProcessor {

  public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
    final PathSimulationState simulationState = context.getSimulationState();
    final IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
    // Slot 0 is the source and slot 1 the length; these index the descriptor's operand table, not
    // the call's parameters directly.
    final Region source = descriptor.getOperandRegion(variables, _SOURCE);
    // The length may be null when the descriptor has fewer than two operands or no accessor for
    // that slot.
    final Value lenghtValue = descriptor.getOperandValue(_DIMENSION, variables, context);
    return new ReallocSimulator(source, lenghtValue);
  }

  private ReallocationMethodProcessor() {
  }

  public static final IModelProcessor INSTANCE = new ReallocationMethodProcessor();

  private final static int _SOURCE = 0;

  private final static int _DIMENSION = 1;
}
