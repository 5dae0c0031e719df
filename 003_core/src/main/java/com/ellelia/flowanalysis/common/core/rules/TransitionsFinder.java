/*
 * Turns reachability checks into source-to-target transitions. Each source region is checked in
 * turn, and every target reported reachable from it goes to transitionFound paired with that
 * source, unless it is the source itself. The current source is held in a field, so checks must
 * not overlap on one instance.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

import java.util.Collection;
import java.util.Iterator;

public abstract class TransitionsFinder extends AbstractReachabilityChecker {
    
    /**
     * Source of the check in progress; it still holds the last source after a check ends.
     */
    private Region _sourceRegion = null;

    protected TransitionsFinder(AbstractSimulationState s, Collection<Region> targetRegions) {
        super(s, targetRegions);
    }

    @Override
    public void checkReachable(Region sourceRegion) {
        // Defaults to tracking field bindings.
        checkReachable(sourceRegion, true);
    }

    @Override
    public void checkReachable(Region sourceRegion, boolean trackFieldsBinding) {
        // Set before delegating, so targets reported during the check are paired with this source.
        _sourceRegion = sourceRegion;
        super.checkReachable(sourceRegion, trackFieldsBinding);
    }

    public void checkReachable(Iterator<Region> iterator, boolean trackFieldsBinding) {
        while (iterator.hasNext()) {
            Region region = iterator.next();
            checkReachable(region, trackFieldsBinding);
        }
    }

    @Override
    protected void regionReachable(Region targetRegion) {
        // Identity test: a region reaching itself is not reported as a transition.
        if (_sourceRegion != targetRegion) {
            transitionFound(_sourceRegion, targetRegion);
        }
    }

    protected abstract void transitionFound(Region sourceRegion, Region targetRegion);

}
