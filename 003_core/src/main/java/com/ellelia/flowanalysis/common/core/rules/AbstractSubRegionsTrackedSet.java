/*
 * Keeps a container of regions and, whenever a snapshot is requested, expands it into every region
 * reachable from those entries. A scalar region is followed to its reference target in the current
 * simulation state. Any other region is treated as a compound region whose sub-regions are walked.
 * The expansion is rebuilt on each call rather than stored, and createSnapshotSet returns that
 * same freshly built set. The rule state supplies the simulation state and is carried along when
 * the set is deep-cloned.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class represents a set of regions whose snapshot also contains all regions reachable
 * from the contained regions through reference targets of <code>ScalarRegions</code> and
 * sub-regions of compound regions.
 */
public abstract class AbstractSubRegionsTrackedSet extends TrackedSet {
    protected AbstractSubRegionsTrackedSet( Set<Region> p_container, SimulationBasedRuleEnforcer.RuleState state ) {
        super( p_container );
        _state = state;
    }

    @Override
    public Set<Region> getSnapshotSet() {
        // LinkedHashSet keeps discovery order: each container entry comes first, followed
        // depth-first by what it reaches, before the next entry.
        final Set<Region> result = new LinkedHashSet<Region>();
        for( Region region : getContainer() ) {
            collectReferredRegions( result, region );
        }
        return result;
    }

    @Override
    public Set<Region> createSnapshotSet() {
        // Each call builds a new set from the current simulation state, so two snapshots taken
        // around a state change can differ.
        return getSnapshotSet();
    }
    
    @Override
    public IDeepCloneable deepClone( IdentityHashMap visitedElements ) throws CloneNotSupportedException {
        // The superclass clone is cast back to this type, so it must produce an instance of the
        // same subclass. The rule state is then resolved through the same visited-elements map as
        // the rest of the clone.
        final AbstractSubRegionsTrackedSet result = (AbstractSubRegionsTrackedSet)super.deepClone( visitedElements );
        result._state = UDeepCloning.getClone( visitedElements, _state );
        return result;
    }

    //////////////////////////////////////////////////////////////////////////
    
    protected final SimulationBasedRuleEnforcer.RuleState getState() {
        return _state;
    }

    protected final SimulationState getSimulationState() {
        return _state.getSimulationState();
    }
    
    private void collectReferredRegions( Collection<Region> result, Region region ) {
        // add returns false for an already collected region; stopping here ends recursion on
        // reference cycles, such as a scalar whose target leads back to it.
        if( !result.add( region ) ) {
            return;
        }
        if( region instanceof ScalarRegion ) {
            final AbstractSimulationState simulationState = _state.getSimulationState();
            final Region referenceTarget = USimulationStateReading.getReferenceTarget( simulationState, region );
            // A null target ends this branch.
            if( referenceTarget != null ) {
                collectReferredRegions( result, referenceTarget );
            }
        } else {
            // Any region that is not a ScalarRegion must be a CompoundRegion, since it is cast
            // without a check.
            collectSubRegions( result, (CompoundRegion<?>)region );
        }
    }
    
    private void collectSubRegions( Collection<Region> result, CompoundRegion<?> containerRegion ) {
        for( Region subRegion :containerRegion.getSubRegions() ) {
            collectReferredRegions( result, subRegion );
        }
    }

    //////////////////////////////////////////////////////////////////////////
    
    private SimulationBasedRuleEnforcer.RuleState _state = null;

}
