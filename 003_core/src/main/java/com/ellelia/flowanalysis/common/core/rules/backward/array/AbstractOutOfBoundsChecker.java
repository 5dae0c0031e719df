/*
 * Decides whether an index interval can break bounds whose ends may be unknown, with results kept
 * within the interval of the index type. A violation is reported only when containment can't be
 * shown and checkOutOfBounds then finds an overflow. That happens when a non-null first entry
 * comes back from getOutOfBoundsIntervals (and the subclass checks the lower bound), when the
 * second entry is non-null, or when the subclass's own test on the possible indexes fires.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.xtest.common.clone.IDeepCloneable;

public abstract class AbstractOutOfBoundsChecker implements IOutOfBoundsChecker, IDeepCloneable {
	
	protected final IntegerInterval _indexTypeInterval;
	
	protected AbstractOutOfBoundsChecker(IntegerInterval indexTypeInterval) {
		_indexTypeInterval = indexTypeInterval;
	}
	
	@Override
	public boolean isOutOfBounds(IUnknownValuesInterval bounds, ISimulationContext context) {
		// checkOutOfBounds runs only when isInsideBounds fails.
		return !isInsideBounds(bounds, context) && checkOutOfBounds(bounds, context.getSimulationState());
	}

	protected boolean checkOutOfBounds(IUnknownValuesInterval bounds, AbstractSimulationState simulationState) {
		// The cast means bounds must be the concrete UnknownValuesInterval.
		IntegerInterval asInterval = ((UnknownValuesInterval)bounds).asIntegerInterval();
		IntegerInterval[] subtractedIntervals = getOutOfBoundsIntervals(asInterval, simulationState);
		// A non-null first entry counts only when shouldCheckLowerBound holds, while a non-null
		// second entry always counts.
		return subtractedIntervals[0] != null && shouldCheckLowerBound() ||
			   subtractedIntervals[1] != null ||
			   isPossibleIndexesOutOfBounds(asInterval, getPossibleIndexesInterval()); 
	}
	
	@Override
	public boolean isInsideBounds(IUnknownValuesInterval bounds, ISimulationContext context) {
		IntegerInterval possibleValues = getPossibleIndexesInterval();		
		return bounds.contains(getInterval(), possibleValues, context); 
	}
	
	protected abstract IUnknownValuesInterval getInterval();
	
	protected abstract IntegerInterval getPossibleIndexesInterval();
	
	protected abstract boolean isPossibleIndexesOutOfBounds(IntegerInterval boundsInterval, IntegerInterval possibleIndexes);
	
	protected boolean shouldCheckLowerBound() { 
		return true; 
	}
	
	/**
	 * Null passes through as null; any other interval is intersected with the index type interval.
	 */
	protected final IntegerInterval getIntervalWithTypeRestriction(IntegerInterval interval) {
		return interval != null
			? interval.intersectWith(_indexTypeInterval)
			: null;
	}
	
	protected final IntegerInterval getIndexTypeInterval() {
		return _indexTypeInterval;
	}
}
