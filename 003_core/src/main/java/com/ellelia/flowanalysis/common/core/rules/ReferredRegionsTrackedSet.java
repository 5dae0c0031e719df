package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.security.Propagation;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Collection;
import java.util.Set;

/**
 * Special tracked set that automatically propagate to referred regions and its sub-regions 
 */
public class ReferredRegionsTrackedSet extends AbstractSubRegionsTrackedSet {

  private final Propagation _propagation;

  public ReferredRegionsTrackedSet(Set<Region> initialSet, Propagation propagation,
      RuleState state) {
    super(initialSet, state);
    _propagation = propagation;
  }

  /**
   * Check whether the given region is in the set or can be reached by referring to objects in the
   * set
   */
  @Override
  public boolean contains(Region region) {
    _PROFILER.start();
    try {
      if (region == null) {
        return false;
      }

      Collection<Region> storage = getContainer();

      if (storage.isEmpty()) {
        return false;
      }

      if (storage.contains(region)) {
        return true;
      }

      // A one-element array lets the anonymous finder below record a result that this method can
      // read after the search ends.
      final boolean[] aResult = { false };

      @SuppressWarnings("restriction")
      AbstractReachabilityChecker finder = new TransitionsFinder(getState().getSimulationState(),
          storage) {

        @Override
        protected void transitionFound(Region sourceRegion, Region targetRegion) {
          // Only targets that can still refer onward or hold sub-regions are propagated, so
          // primitive scalars without a reference target are never added through this path.
          if (hasReferenceTargetOrSubRegions(targetRegion)) {
            // The result is OR-ed, so one successful propagation among several transitions makes
            // contains() return true, and later failures cannot reset it.
            aResult[0] |= _propagation.propagateForwardSimple(targetRegion, sourceRegion, getState(),
                ReferredRegionsTrackedSet.this);
          }
        }
      };

      // Reaching the region through transitions from stored regions can add regions to this set as
      // a side effect, so contains() is not a pure query.
      finder.checkReachable(region);

      return aResult[0];
    } finally {
      _PROFILER.stop();
    }
  }

  @Override
  public boolean remove(Region region) {
    // Follow-up propagation runs only when the region was actually present and can refer onward;
    // otherwise the removal reports false even if super.remove succeeded.
    if (super.remove(region) && hasReferenceTargetOrSubRegions(region)) {
      regionRemoved(region);
      return true;
    }

    return false;
  }

  /**
   * Check whether sub-regions are possible for given region
   */
  public static boolean areSubregionsPossible(Region region) {
    // Only a scalar of primitive type is excluded; every non-scalar region, and every scalar of
    // non-primitive type, counts as able to have sub-regions.
    if (region instanceof ScalarRegion) {
      ScalarRegion scalar = (ScalarRegion)region;
      return !scalar.getType().isPrimitive();
    } else {
      return true;
    }
  }
  
  /**
   * Check whether any referenced object exists, without checking whether the target is in tracked
   * set
   */
  @Override
  protected boolean hasReferenceTargetOrSubRegions(Region region) {
    return USimulationStateReading.getReferenceTarget(getSimulationState(), region) != null
        || areSubregionsPossible(region);
  }

  /**
   * Propagates to the former reference target of a removed scalar region once no tracked region
   * refers to its value anymore.
   */
  protected void regionRemoved(Region region) {
    RuleState ruleState = getState();
    AbstractSimulationState simulationState = ruleState.getSimulationState();

    // check whether the referring regions have been expired
    if (region instanceof ScalarRegion) {
      Value referenceValue = simulationState.getValue(region);

      if (referenceValue != null) {
        Collection<Region> referringRegions = simulationState.getReferringRegions(referenceValue);

        // If any tracked region still refers to the same value, the target stays reachable and
        // nothing is propagated.
        if (!UCollection.disjoint(referringRegions, getContainer())) {
          // there is still reference target, so this region is NOT expired
          return;
        } else {
          // there is no reference target anymore, so check whether this region used to refer to
          // some other region
          Region target = simulationState.getReferenceTarget(referenceValue);
          if (target != null) {
            // propagate to region we used to refer to if present
            _propagation.propagateForwardSimple(region, target, ruleState, this);
          }

          // A size of 1 means the removed region was the only one referring to the value, so the
          // compound target's sub-regions lose their last tracked route.
          if (target instanceof CompoundRegion && referringRegions.size() == 1) {
            // this was last pointer to the target that used to be assigned 
            // so we need to propagate to the target and its sub-regions
            propagateToSubRegions(target, region);
          }
        }
      }
    }
  }

  /**
   * A sub-region with a value propagates to every region referring to that value; a sub-region
   * without a value receives the propagation itself.
   */
  private void propagateToSubRegions(Region region, Region source) {
    Collection<Region> subRegions = ((CompoundRegion)region).getSubRegions();
    RuleState ruleState = getState();
    AbstractSimulationState simulationState = ruleState.getSimulationState();

    for (Region subRegion : subRegions) {
      Value subRegionValue = simulationState.getValue(subRegion);
      if (subRegionValue != null) {
        Collection<Region> regionsToAdd = simulationState.getReferringRegions(subRegionValue);
        for (Region regionToAdd : regionsToAdd) {
          _propagation.propagateForwardSimple(source, regionToAdd, ruleState, this);
        }
      } else {
        _propagation.propagateForwardSimple(source, subRegion, ruleState, this);
      }
    }
  }

  private static final PerformanceMeter _PROFILER = UProfiler
      .getMeter("ReferredRegionsTrackedSetContainer.contains");

}
