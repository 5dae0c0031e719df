/*
 * Base class for method simulators that handles a return statement inside the method whose frame
 * is on top of the call stack. The returned expression is turned into an assignment simulator,
 * which is then run against that frame's returned region; MethodExitingSimulator reads this region
 * when the frame is popped at method exit.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;

public abstract class MethodSimulator {
	
	/**
	 * Protected so that static-only subclasses such as MethodExitingSimulator can extend it.
	 */
	protected MethodSimulator() {}
	
	public static void processReturnStatement(ISimulationContext context, IReturnStatement returnStatement) {
		PathSimulationState simulationState = context.getSimulationState();
		Environment environment = simulationState.getEnvironment();
		// Peeked, not popped: the frame has to stay on the stack until the method exit pops it and
		// copies the returned region to the caller.
		MethodVariables methodVariables = (MethodVariables) environment.peekCallStackVariables();
		IAssignmentSimulator assignSimulator = 
				USimulationState.processRhsSimpleExpression(context, returnStatement.getReturnedValue());
		Region returnedRegion = methodVariables.getReturnedRegion();
		if (returnedRegion == null) {
			// contract or void
			return;
		}
		assignSimulator.simulate(context, returnedRegion);
	}
	
}
