/*
 * Answers whether tracked regions can be reached in a simulation state. The base class walks the
 * state from a starting region and calls regionReachable on a hit, which this class records in a
 * flag that isReachable returns.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

import java.util.Collection;

/**
 * Checks whether tracked regions are reachable in a simulation state.
 */
public class ReachabilityChecker extends AbstractReachabilityChecker {

    /**
     * Set by regionReachable and never cleared, so once any check on this instance succeeds, every
     * later isReachable call also returns true.
     */
    private boolean _bTrackedReachableFromMethodRegions = false;

    /**
     * The public constructor always asks the base class to traverse all referers.
     */
    public ReachabilityChecker(AbstractSimulationState simulationState, Collection<Region> trackedRegions) {
        super(simulationState, trackedRegions, true);
    }

    private ReachabilityChecker(AbstractSimulationState simulationState, Collection<Region> trackedRegions,
            boolean bTraverseAllReferers) {
        super(simulationState, trackedRegions, bTraverseAllReferers);
    }

    @Override
    protected void regionReachable(Region region) {
        _bTrackedReachableFromMethodRegions = true;
    }

    public boolean isReachable(Region region) {
        checkReachable(region);
        return _bTrackedReachableFromMethodRegions;
    }

    /**
     * Stops at the first reachable region; an empty iterable returns false.
     */
    public boolean isReachable(Iterable<Region> regions) {
        for (Region region : regions) {
            if (isReachable(region)) {
                return true;
            }
        }
        return false;
    }

}
