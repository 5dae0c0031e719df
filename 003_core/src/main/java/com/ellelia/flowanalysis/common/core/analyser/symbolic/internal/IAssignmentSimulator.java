/*
 * Writes a prepared right-hand side into the region that an assignment targets, within the given
 * simulation context.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public interface IAssignmentSimulator {

	void simulate(ISimulationContext context, Region targetRegion);
	
}
