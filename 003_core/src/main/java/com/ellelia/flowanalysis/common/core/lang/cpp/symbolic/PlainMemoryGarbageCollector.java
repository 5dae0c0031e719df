/*
 * Links the generic garbage collector to plain memory: each job it creates to remove a variable is
 * a PlainMemoryGarbageCollectorJob bound to the given simulation context and that variable.
 */
package com.ellelia.flowanalysis.common.core.lang.cpp.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollectorJob;

public final class PlainMemoryGarbageCollector extends GarbageCollector {

	@Override
	protected GarbageCollectorJob createJob(ISimulationContext simulationContext, ISimpleLValue variableToRemove) {
		return new PlainMemoryGarbageCollectorJob(simulationContext, variableToRemove);
	}

}
