/*
 * Finds which regions from a fixed collection can be reached from a start region by walking the
 * simulation state. The instance acts as the visitor of a SimulationStateTraverser built in the
 * constructor. checkReachable calls initialize and then hands the start region and itself to that
 * traverser. Each visited region first passes the base visitor's check. A region found in the
 * collection is reported to the subclass through regionReachable, and the walk is told not to go
 * past it.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationStateTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationStateTraverserVisitor;

import java.util.Collection;

public abstract class AbstractReachabilityChecker extends SimulationStateTraverserVisitor {

    /**
     * @param regions 
     *        the regions to check; traversal does not continue past a reached region from
     *        the set
     */
    protected AbstractReachabilityChecker( AbstractSimulationState simulationState, Collection<Region> regions ) {
        // traverseAllReferers defaults to true.
        this( simulationState, regions, true );
    }

    /**
     * @param regions 
     *        the regions to check; traversal does not continue past a reached region from
     *        the set
     */
    protected AbstractReachabilityChecker( AbstractSimulationState simulationState, Collection<Region> regions, boolean traverseAllReferers ) {
        _regions = regions;
        _simulationStateTraverser = new SimulationStateTraverser( simulationState, traverseAllReferers );
    }
    
    @Override
    public final boolean visit( Region p_reachedRegion ) {
        // A false from the base visitor ends this branch before the membership test, so a region
        // the base rejects is never reported.
        if( !super.visit( p_reachedRegion ) ) {
            return false;
        }
        // Returning false after reporting stops the walk at a matched region, so nothing is
        // visited beyond it along this branch.
        if( _regions.contains( p_reachedRegion ) ) {
            regionReachable( p_reachedRegion );
            return false;
        }
        return true;
    }

    protected abstract void regionReachable( Region p_reachedRegion );
    
    public void checkReachable( Region startRegion ) {
        // Field-binding traversal is on by default.
        checkReachable( startRegion, true );
    }
    
    public void checkReachable( Region startRegion, boolean traverseFieldBinding ) {
        initialize();
        _simulationStateTraverser.traverse( startRegion, this, traverseFieldBinding );
    }
    
    //////////////////////////////////////////////////////////////////////////
    
    private final Collection<Region> _regions;
    private final SimulationStateTraverser _simulationStateTraverser;
}
