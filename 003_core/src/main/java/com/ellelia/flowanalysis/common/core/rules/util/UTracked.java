package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.ReachabilityChecker;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for the regions tracked by a rule state: adding, finding and removing tracked regions
 * and their references.
 */
public final class UTracked {

  private UTracked() {
    // utility class
  }

  /**
   * Adds the region to the default tracked set of the state when the matcher accepts it.
   *
   * @return true if the region was accepted and was not tracked before
   */
  public static boolean addTracked(RuleState state, Region region, IRegionMatcher matcher) {
    // A null region is never tracked. The matcher decides with the simulation context of the
    // state.
    if (region == null || !matcher.match(region, state.getSimulationContext())) {
      return false;
    }
    // The result of the add is returned as is, so a region that is already tracked gives false.
    return state.getDefaultTrackedSet().add(region);
  }

  /**
   * Tracks the target of the reference held by the given lvalue; a variable that refers to
   * nothing is tracked itself.
   *
   * @return true if a region was added to the default tracked set
   */
  public static boolean trackReference(RuleState state, ILValue reference, IRegionMatcher matcher) {
    ISimulationContext context = state.getSimulationContext();
    Region region = USimulationState.getRegion(context, reference);
    if (region == null) {
      return false;
    }
    // Only a scalar region is asked for a reference target. Any other region is tracked itself.
    Region target = region instanceof ScalarRegion
      ? USimulationState.getReferenceTargetIfCan((ScalarRegion)region, context)
      : null;
    // When no target is found, the variable's own region is tracked instead.
    return addTracked(state, target != null ? target : region, matcher);
  }

  /**
   * @return true if the tracked set holds the given region and no other one
   */
  public static boolean containsOnly(Region region, TrackedSet trackedSet) {
    // Both conditions are needed. The container holding one region is not enough unless that
    // region is the given one.
    return trackedSet.contains(region) && trackedSet.getContainer().size() == 1;
  }

  /**
   * @return true if the region of the lvalue is tracked by the default tracked set of the state,
   *         or refers (directly or not) to a tracked region
   */
  public static boolean containsTracked(ILValue lvalue, RuleState state) {
    Region region = USimulationStateReading.getRegion(state.getSimulationState(), lvalue);
    if (region == null) {
      return false;
    }
    TrackedSet trackedSet = state.getDefaultTrackedSet();
    // Direct membership is checked first, which avoids building a reachability checker for a
    // tracked region.
    return trackedSet.contains(region) || isTrackedReachable(region, trackedSet, state);
  }

  /**
   * @return true if some region of the tracked set can be reached from the given region by
   *         following references
   */
  public static boolean isTrackedReachable(Region region, TrackedSet trackedSet, RuleState state) {
    // An empty tracked set returns false before a checker is built.
    if (region == null || trackedSet.isEmpty()) {
      return false;
    }
    // The walk starts only from the given region.
    ReachabilityChecker checker =
      new ReachabilityChecker(state.getSimulationState(), Collections.singleton(region));
    return checker.isReachable(trackedSet);
  }

  /**
   * @return true if at least one of the regions is tracked
   */
  public static boolean isSomeOfTheRegionsTracked(TrackedSet trackedSet, Collection<Region> regions) {
    for (Region region : regions) {
      if (trackedSet.contains(region)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the region itself when it is tracked or is a part of a tracked region (so that a change
   * of it changes tracked data), otherwise null.
   */
  public static Region getTrackedModifiableRegion(RuleState state, TrackedSet trackedSet,
                                                  ISimulationContext context, Region region) {
    if (region == null) {
      return null;
    }
    // A region inside a tracked region is returned too, since changing it changes tracked data.
    if (trackedSet.contains(region)
        || trackedSet.anyTrackedRegionContains(region, context.getSimulationState())) {
      return region;
    }
    return null;
  }

  /**
   * Removes the given regions and all regions referring to them from the tracked set.
   */
  public static void removeAllReferences(TrackedSet trackedSet, Collection<Region> regions,
                                         AbstractSimulationState simulationState) {
    for (Region region : regions) {
      // Each region goes along with the regions reported as referring to it in the current state.
      trackedSet.remove(region);
      trackedSet.removeAll(USimulationStateReading.getReferringRegions(simulationState, region));
    }
  }

  /**
   * Removes from the tracked set all regions reached from the given regions by following
   * references.
   */
  public static void removeAllReferenceTargets(TrackedSet trackedSet, Collection<Region> regions,
                                               AbstractSimulationState simulationState) {
    for (Region region : regions) {
      // Each start region gets its own visited set. The start region is marked so that a cycle
      // back to it stops the walk. The start region itself is never removed.
      Set<Region> visited = new HashSet<Region>();
      visited.add(region);
      Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
      // Reference cycles stop at the first region seen twice.
      while (target != null && visited.add(target)) {
        trackedSet.remove(target);
        target = USimulationStateReading.getReferenceTarget(simulationState, target);
      }
    }
  }

  /**
   * Stops tracking the regions initialized by a call of an initializer method: when the element
   * is a call accepted by the matcher, the regions its parameters and target object refer to are
   * removed from all tracked sets of the state.
   */
  public static void removeInitializedRegions(IPathElement element, RuleState state,
                                              IMethodCallMatcher<IMethodDescriptor> initializersMatcher) {
    // Elements other than method calls leave the tracked sets unchanged.
    if (!(element instanceof MethodCallPathElement)) {
      return;
    }
    MethodCallPathElement callElement = (MethodCallPathElement)element;
    if (!initializersMatcher.match(callElement.getMethodCall(), callElement.getTargetMethod(),
                                   state.getSimulationState())) {
      return;
    }
    // The regions are gathered from the call's parameters and its target object.
    Collection<Region> initialized = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER
      .getAffectedRegions(initializersMatcher, callElement, state.getSimulationContext());
    for (Region region : initialized) {
      // Every tracked set of the state loses the region, not only the default one.
      state.removeRegionFromTrackedSets(region);
    }
  }
}
