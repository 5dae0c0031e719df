/*
 * Contract that maps the right-hand side expression of an assignment, under the given simulation
 * context, to an IAssignmentSimulator for that assignment.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;

/**
 * Interface to process right-hand side of different assignments.
 */
public interface IRhsProcessor {

   IAssignmentSimulator process(IExpression rhs, ISimulationContext simulationContext);
}
