/*
 * Builds the presentation of each element of a violation's flow path, showing which variables
 * refer to the regions of each tracked set. preRunRule must run first: it slices the path's
 * simulation state around the default tracked set and keeps both the slice and its region map.
 * processElementPresentation computes the variable dumps from the violation's full simulation
 * state, falls back to the slice when that throws, and stores the result on the element and its
 * successor. Subclasses can filter regions in getRegionsForPresentation or post-process the map by
 * overriding buildTrackedVariables.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default presentation provider for simulation based rules.
 */
public class AllReferencesSimulationPresentationProvider
    extends SimulationPresentationProvider {
  /**
   * Slice of the flow path's simulation state.
   */
  private SimulationStateSlice _slice = null;
  /**
   * Maps regions of the full state to their counterparts in _slice; it is set together with _slice
   * in preRunRule and getTrackedRegions needs it whenever the slice is used.
   */
  private SimulationStateSliceBuilder.RegionsMap _regionsMap = null;



  public AllReferencesSimulationPresentationProvider(IViolation violation) {
    super(violation);
  }

  @Override
  protected void preRunRule(FlowPath path) {
    // The path state is cast to SimulationBasedRuleEnforcer.RuleState; its default tracked set
    // decides which regions the slice keeps.
    SimulationStateSliceBuilder builder = new SimulationStateSliceBuilder(
        ((SimulationBasedRuleEnforcer.RuleState)path.getState()).getDefaultTrackedSet().iterator(), path.getSimulationState());
    _slice = builder.build();
    _regionsMap = builder.getRegionsMap();
  }

  @Override
  protected void processElementPresentation(IFlowPathElementPointer pathElement,
      PresentationInformation presentationInformation) {

    String pointDescription = presentationInformation.getPointDescription();
    final LinkedHashMap<String, String> trackedVariables =
        getPresentation(pathElement).getTrackedVariables();
    // At the violation's end, a stored presentation that already holds a non-empty dump keeps its
    // variables, and only the description and annotations are replaced.
    if (_violation.getEnd().equals(pathElement) && containsTrackedVariables(trackedVariables)) {
      ElementPresentation presentation = new ElementPresentation(pointDescription, trackedVariables);
      presentation.appendComments(presentationInformation.getAnnotations());
      setPresentation(pathElement, presentation);
      return;
    }
    LinkedHashMap<String, String> newTrackedVariables;
    // Try the full simulation state first and use the smaller slice only if that throws; if both
    // fail, the error is rethrown unchecked.
    try {
      newTrackedVariables = buildTrackedVariables(presentationInformation, _violation.getPath()
          .getFlowPath().getSimulationState());
    }
    catch (PresentationException e) {
      try {
        newTrackedVariables = buildTrackedVariables(presentationInformation, _slice);
      }
      catch (PresentationException e1) {
        throw new ParasoftRuntimeException(e1);
      }
    }
    LinkedHashMap<String, String> trackedVariablesResults;
    // The beginning and end show the freshly computed variables. Any other element keeps the
    // variables already stored for it, such as those its predecessor placed on it below.
    if (_violation.getBeginning().equals(pathElement) || _violation.getEnd().equals(pathElement)) {
      trackedVariablesResults = newTrackedVariables;
    }
    else {
      trackedVariablesResults = getPresentation(pathElement)
          .getTrackedVariables();
    }

    ElementPresentation presentation =
        new ElementPresentation(pointDescription, trackedVariablesResults);
    presentation.appendComments(presentationInformation.getAnnotations());
    setPresentation(pathElement, presentation);

    IFlowPathElementPointer next = pathElement.getNext();

    // Stores the new variables on the successor under description "N", so a later call for that
    // element finds them through getPresentation; the last element has no successor.
    if (next != null) {
      setPresentation(next, new ElementPresentation("N", newTrackedVariables));
    }
  }


  /**
   * Method prepares regions for presentation. Can be used to filter out not valuable data.
   * 
   * @param trackedRegions which should be processed in order to minimize them
   * @param simulationState current simulation state maker for tracked regions set
   * @return minimized list of tracked vairables.
   */
  protected Collection<Region> getRegionsForPresentation(Collection<Region> trackedRegions,
      AbstractSimulationState simulationState) {
    // The default keeps every region; overrides may return a smaller collection.
    return trackedRegions;
  }

  /**
   * Builds tracked variables for given set of presentation information. Can be used by derived
   * classes.
   * 
   * @param presentationInformation wchich should be processed.
   * @param simulationState which should be used for tracked variables build.
   */
  protected LinkedHashMap<String, String> buildTrackedVariables(
      PresentationInformation presentationInformation, AbstractSimulationState simulationState)
      throws PresentationException {
    // Produces one entry per tracked set, keyed by getKey(position) and kept in tracked-set order
    // by the LinkedHashMap; an empty trackedSets list yields an empty map.
    LinkedHashMap<String, String> trackedVariables = new LinkedHashMap<String, String>();
    RegionReferencesDumper refsDumper = getRegionRefsDumper(simulationState);
    for (int position = 0; position < presentationInformation.trackedSets().size(); position++) {
      final TrackedSet trackedSet = presentationInformation.trackedSets().get(position);

      final Collection<Region> trackedRegions = getTrackedRegions(simulationState, trackedSet);

      String trackedVariablesDump = refsDumper.dumpRegions(trackedRegions);
      trackedVariables.put(presentationInformation.getKey(position), trackedVariablesDump);
    }
    return trackedVariables;
  }

  protected RegionReferencesDumper getRegionRefsDumper(AbstractSimulationState simulationState) {
    return new RegionReferencesDumper(simulationState, getReferenceDumper(), null);
  }

  protected Collection<Region> getTrackedRegions(AbstractSimulationState simulationState,
      final TrackedSet trackedSet) {
    // When dumping against the slice, the tracked set's regions are first translated through
    // _regionsMap, and only then does the presentation filter run.
    Collection<Region> trackedRegions = trackedSet.getContainer();
    if (simulationState instanceof SimulationStateSlice) {
      trackedRegions = _regionsMap.getSliceRegions(trackedRegions);
    }
    trackedRegions = getRegionsForPresentation(trackedRegions, simulationState);
    return trackedRegions;
  }

  /**
   * Returns true as soon as one value is not empty by UString.isEmpty; an empty map, or one
   * holding only empty dumps, gives false.
   */
  private static boolean containsTrackedVariables(Map<String, String> trackedVariablesMap) {
    for (String trackedVariables : trackedVariablesMap.values()) {
      if (!UString.isEmpty(trackedVariables)) {
        return true;
      }
    }
    return false;
  }
}
