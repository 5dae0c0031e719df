/*
 * Interval whose ends may not be known values; it reports its possible integer range, whether it
 * is known, and whether it contains another interval given the possible values and the simulation
 * context.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.xtest.common.clone.IDeepCloneable;

public interface IUnknownValuesInterval extends IDeepCloneable {
	
	IntegerInterval getPossibleInterval();
	
	IUnknownValuesIntervalBound getLowBound();
	
	IUnknownValuesIntervalBound getHighBound();

	boolean isKnown();
	
	boolean contains(IUnknownValuesInterval bounds, IntegerInterval possibleValues, ISimulationContext context);
}
