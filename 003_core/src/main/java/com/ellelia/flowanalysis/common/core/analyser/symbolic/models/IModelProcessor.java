/*
 * Single-method contract for turning a simulation model descriptor and the current context into
 * the assignment simulator that models a call's effect.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.models;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;

public interface IModelProcessor {

  public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context);
}
