/*
 * Contract for checking an index interval against bounds with possibly unknown ends.
 * getOutOfBoundsIntervals returns two entries, each possibly null, and
 * EMPTY_OUT_OF_BOUNDS_INTERVALS has both null, which checkOutOfBounds counts as no overflow from
 * either entry.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;

public interface IOutOfBoundsChecker {
	
	IntegerInterval[] EMPTY_OUT_OF_BOUNDS_INTERVALS = new IntegerInterval[] {null, null};
	
	boolean isOutOfBounds(IUnknownValuesInterval bounds, ISimulationContext context);
	
	boolean isInsideBounds(IUnknownValuesInterval bounds, ISimulationContext context);
	
	IntegerInterval[] getOutOfBoundsIntervals(IntegerInterval interval, AbstractSimulationState simulationState);
}
