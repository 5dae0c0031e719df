/*
 * Tracks regions in tracked sets, each tagged with the path element pointer that caused the
 * tracking, and reports violations in two phases that share the enforcer's _trackPresentationInfo
 * field. In the normal run a violation is not reported directly: the detector records the cause
 * element and expression name, then simulates the current path again from its first element with a
 * fresh rule state and a new detector of this enforcer. While that info differs from the _EMPTY
 * sentinel, the new detector only tracks from the recorded cause element, saves tracked region
 * names on each element, and stores a violation with region propagation comments when the same
 * expression name is hit. The outer detector then reports that stored violation and resets the
 * field.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationComments;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationCommentsProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.presentation.RegionPropagationPathSimulator;
import com.ellelia.flowanalysis.common.core.rules.presentation.Util;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Collection;
import java.util.function.Predicate;

public abstract class RegionPropagationTraverseAllRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  protected RegionPropagationTraverseAllRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
  }

  /**
   * Passed to RegionPropagationCommentsProvider together with each violation's comments when its
   * presentation is built.
   */
  protected abstract String[] getTrackedVariableMessages();
  
  /* returns accurate type of VD to provide access to state members of this descendant enforcer */
  @Override
  abstract protected RegionPropagationTraverseAllVD createViolationDetector(RuleState state);

  // special extension for doing extra simulation to track cause region
  public class RegionPropagationTraverseAllVD extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    public RegionPropagationTraverseAllVD(RuleState ruleState) {
      super(ruleState);
    }

    /** 
     * Called after each simulated element and collects tracked region names in path elements 
     * for later matching with cause regions when running another simulation
     */
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      // Region names are saved only during the re-simulation, so the normal run pays no extra
      // cost.
      if(shouldTrackPresentation()) {
        saveTrackedRegionInfo(element);
      }
    }
    
    protected void saveTrackedRegionInfo(IPathElement element) {     
      saveTrackedRegionNamesOnPathElement(element);
    }
    
    protected void onTrackFinished(TrackedSet trackedSet) {
      if(shouldTrackPresentation()) {
        // Starting propagation tracking here lets the comments collected later follow regions from
        // this set onward.
        getState().startTrackingRegionPropagations(trackedSet);
      }
    }
    
    protected TrackedSet track(Collection<Region> regions) {
      // The presized array lets toArray fill it in place; an empty collection gives an empty array
      // and so no regions to track.
      Region aRegions[] = new Region[regions.size()];
      aRegions =  regions.<Region>toArray(aRegions);
      return track(aRegions);
      
    }

    // `track` with the last path element as cause
    protected TrackedSet track(Region... regions) {
      // The cause is the current last element of the path being simulated.
      return track(getPath().getLastElementPointer(), regions);
    }
    
    // `track` with IFlowPathElementPointer as cause
    protected TrackedSet track(IFlowPathElementPointer causePointer, Region... regions) {
      if( shouldTrackPresentation() ) {
        // During re-simulation any track call whose cause differs from the recorded cause element
        // returns null, so only the region chain of the violation being explained is followed;
        // callers must accept a null result.
        if( !causeElementOfTrackPresentationInfoIsEqual(causePointer.getPathElement()) ) {
          return null;
        }
      }
      // An existing set that already holds one of the regions is returned unchanged, so its cause
      // pointer stays the one stored when it was first tracked.
      TrackedSet trackedSet = getFirstContainsTrackedSet(regions);
      if(trackedSet != null) {
        return trackedSet;
      }
      trackedSet = getState().getFirstEmptyTrackedSet();
      for(Region region : regions) {
          trackedSet.add(region);
      }
      
      // The cause pointer is kept under CAUSE_POINTER so that getCauseElement can recover it when
      // a violation is raised from this set.
      trackedSet.addValue(CAUSE_POINTER, causePointer);
      onTrackFinished(trackedSet);
      return trackedSet;
    }
    
    /**
     * Regions are checked in array order and the first set found wins; with no match or no regions
     * the result is null.
     */
    protected TrackedSet getFirstContainsTrackedSet(Region... regions) {
      TrackedSet trackedSet = null;
      for(Region region : regions) {
        trackedSet = getState().getFirstContainsTrackedSet(region);
        if(trackedSet != null) {
          return trackedSet;
        }
      }
      return trackedSet;
    }
    
    protected IFlowPathElementPointer getCauseElement(TrackedSet trackedSet) {
      Object causeValue = trackedSet.getValue(CAUSE_POINTER);
      // A set without a stored cause, or with a value of another type under the key, falls back to
      // the path's last element pointer.
      if(!(causeValue instanceof IFlowPathElementPointer)) {
        return getPath().getLastElementPointer();
      }
      return (IFlowPathElementPointer)causeValue;
    }
    
    protected void violateAndRunRegionPropagationSimulation(String sExprName, IViolationMessageCreator messageCreator, 
        Region causeRegion, TrackedSet trackedSet, String sPointComment) {
       // It may be necessary to trim the quality path to last element with valid source location.
       FlowPath path = getPath().cutPathToLastElementWithSourceLocation();
       
       IFlowPathElementPointer causeElementPointer = getCauseElement(trackedSet);
       // The cut path is cloned, so later changes to the live path do not alter the path kept in
       // the violation.
       violateAndRunRegionPropagationSimulation(new FinishedFlowPath( path.clone()), sExprName,
           messageCreator, causeRegion, causeElementPointer, trackedSet, sPointComment);
    }
    
    protected void violateAndRunRegionPropagationSimulation(FinishedFlowPath finishedFlowPath, String sExprName,
        Region causeRegion, IFlowPathElementPointer causeElementPointer,TrackedSet trackedSet) {
      violateAndRunRegionPropagationSimulation(finishedFlowPath, sExprName, DEFAULT_MSG_CREATOR, causeRegion,causeElementPointer, trackedSet);
    }
    
    protected void violateAndRunRegionPropagationSimulation(FinishedFlowPath finishedFlowPath,  
        String sExprName, IViolationMessageCreator messageCreator, Region causeRegion, 
        IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet) {
      violateAndRunRegionPropagationSimulation(finishedFlowPath, sExprName, messageCreator, 
          causeRegion, causeElementPointer, trackedSet,null);
    }
    
    protected void violateAndRunRegionPropagationSimulation(FinishedFlowPath finishedFlowPath, 
        String sExprName, IViolationMessageCreator messageCreator, 
        Region causeRegion, IFlowPathElementPointer causeElementPointer,
            TrackedSet trackedSet, String sPointComment) {
      // A null name or the literal text "null" means there is nothing to name in the message, so
      // no violation and no re-simulation take place.
      if (sExprName == null || "null".equals(sExprName)) {
        return;
      }
      
      if(!shouldTrackPresentation()) {
        // Setting the info switches this enforcer into presentation mode for every detector it
        // creates until the field is reset below.
        _trackPresentationInfo = buildTrackPresentationInfo(causeElementPointer.getPathElement(),sExprName,trackedSet);
        
        RegionPropagationPathSimulator simulator = new RegionPropagationPathSimulator();
        FlowPath startPath = simulator.createStartingPath(getPath().getFirstPathElement());
        // createViolationDetector builds an inner detector of this same enforcer, so it reads and
        // writes the _trackPresentationInfo set just above.
        final RuleState ruleState = createRuleState(startPath);
        
        ViolationDetector detector = createViolationDetector(ruleState);
        simulator.setViolationDetector(detector);
        
        ruleState.activate(detector);
        simulator.simulate(startPath, Util.createElements(getPath(), 0, -1), getPathBuildingEnvironment());
        // NO deactivate()
        
        if(_trackPresentationInfo._violation != null) {
          // If the re-simulation never reaches a matching violation, nothing is reported for this
          // call.
          violateAndContinueFlow(_trackPresentationInfo._violation);
        }
        // Resetting to the sentinel returns to normal mode, so the next violation starts its own
        // re-simulation.
        _trackPresentationInfo = TrackPresentationInfo._EMPTY;
      } else if( sExprName.equals(_trackPresentationInfo._sExprName) ) {
        // replace default error message
        String sMessage = messageCreator.createViolationMessage(sExprName, getDescriptor());
        // Comments are built from the cause region and the re-simulation's rule state; the custom
        // point message may be null when the shorter overloads are used.
        RegionPropagationComments regComments = RegionPropagationComments.build(causeRegion, getState());
        regComments.setCustomPointMessage(sPointComment);
        // The violation is only stored, not reported; if the same name matches more than once, the
        // last match replaces the earlier one.
        _trackPresentationInfo._violation = new RegionPropagationViolation(finishedFlowPath,
            RegionPropagationTraverseAllRuleEnforcer.this, sMessage, causeElementPointer, regComments);
      }
    }
  
    /**
     * Subclasses can override this to keep more data; this version records only the cause element
     * and the expression name.
     */
    protected TrackPresentationInfo buildTrackPresentationInfo(IPathElement causeElement, String sExprName, TrackedSet trackedSet) {
      return new TrackPresentationInfo(causeElement, sExprName);
    }
    
    protected Predicate<TrackedSet> hasCause(){
      // Matches sets that got a cause through track, since that is the only place shown that
      // stores CAUSE_POINTER.
      return ts -> ts.containsKey(CAUSE_POINTER);
    }
  }

  public static class RegionPropagationViolation extends Violation {
    private IFlowPathElementPointer _causeElementPointer;
    private RegionPropagationComments _regComments;
    
    /**
     * For "presentation path" variant
     */
    public RegionPropagationViolation(FinishedFlowPath path,
        IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
        IFlowPathElementPointer causeElement, RegionPropagationComments regComments) {
      // The violation begins at the flow path's violation beginning pointer, not at the cause
      // element.
      super(path, path.getFlowPath().getViolationBeginningPointer(), ruleEnforcer, sErrorMessagePattern, 'P');
      _causeElementPointer = causeElement;
      _regComments = regComments;
    }

    public IPathElement getCauseElement() {
      // The returned element is the first one, starting at the cause, whose CFG element has a
      // source location; if none has one, the path's last element is used.
      if(_causeElementPointer.getPathElement().getCfgElement().getSourceLocation() != null) {
        return _causeElementPointer.getPathElement();
      }
      while (_causeElementPointer.hasNext()) {
        // The field itself advances, so getCauseElementPointer afterwards returns the pointer that
        // was reached here.
        _causeElementPointer = _causeElementPointer.getNext();
        IPathElement causeElement = _causeElementPointer.getPathElement();
        if (causeElement.getCfgElement().getSourceLocation() != null) {
          return causeElement;
        }
      }

      return getPath().getFlowPath().getLastPathElement();
    }

    public IFlowPathElementPointer getCauseElementPointer() {
      return _causeElementPointer;
    }

    public RegionPropagationComments getRegionPropagationComments() {
      return _regComments;
    }
  }
  
  /** 
   * Holds the cause element and expression name of the tracked violation, and the violation
   * found during the presentation simulation.
   */
  public static class TrackPresentationInfo {
    private IPathElement _causeElement;
    private Violation _violation;
    private String _sExprName;
    
    public TrackPresentationInfo(IPathElement causeElement, String sExprName) {
      _causeElement = causeElement;
      _sExprName = sExprName;
    }
    
    /**
     * shouldTrackPresentation compares against this instance with equals, which this class does
     * not override, so only this exact object means normal mode; a new info with null fields still
     * counts as presentation mode.
     */
    private static final TrackPresentationInfo _EMPTY = new TrackPresentationInfo(null, null);
  }
  
  protected boolean shouldTrackPresentation() {
    return !TrackPresentationInfo._EMPTY.equals(_trackPresentationInfo);
  }
  
  protected boolean causeElementOfTrackPresentationInfoIsEqual(IPathElement causeElement) {
    // Callers check shouldTrackPresentation first, because the sentinel holds no cause element.
    return _trackPresentationInfo._causeElement.equals(causeElement);
  }
  
  /**
   * The detectors made for re-simulation are inner-class instances of this same enforcer, so they
   * share this field with the detector that started the re-simulation.
   */
  private TrackPresentationInfo _trackPresentationInfo = TrackPresentationInfo._EMPTY; // CAUTION: not single! One instance per descendant

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The cast relies on this enforcer's violations being created at the
    // RegionPropagationViolation construction in the re-simulation branch.
    RegionPropagationViolation regionViolation = (RegionPropagationViolation)violation;
    IPresentationProvider basePresentationProvider = 
        new PredefinedPresentationProvider(regionViolation, null, regionViolation.getCauseElement()); 
     
    String[] aTrackedVariableMessages = getTrackedVariableMessages();
    return new RegionPropagationCommentsProvider(
        regionViolation._regComments, 
        aTrackedVariableMessages, 
        basePresentationProvider);
  }

  /**
   * Key under which track stores the cause pointer in a tracked set's value map.
   */
  public static final String CAUSE_POINTER = "CAUSE_POINTER";
  
  /* Strategy object to encapsulate difficulty of message creation and adoption for this "dynamic" simulation */

  public interface IViolationMessageCreator {
    String createViolationMessage(String sExprName, IRuleDescriptor descriptor);
  }
  
  public static final IViolationMessageCreator DEFAULT_MSG_CREATOR = new IViolationMessageCreator() {

    @Override
    public String createViolationMessage(String sExprName, IRuleDescriptor descriptor) {
      // Only the first error message pattern is used, with the expression name as its single
      // argument.
      return UFormat.format(descriptor.getErrorMessagePatterns()[0], new Object[] { sExprName });
    }
  };
}
