/*
 * Reports a value that is used again after being passed to a modeled function, within the single
 * function where the search starts. The suspicious-point matcher starts the violation search at
 * interesting method leaders and keeps the path from entering or leaving that function. After each
 * matched call, the detector tracks the region its argument refers to in a free tracked set and
 * records where on the path tracking began. A later access to that region, or passing it again to
 * a matched function, reports a violation. Assignments, copies, copy or move constructors,
 * destructors and assignment-model calls clear the affected tracked sets first.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

public class SubsequentlyUseRuleEnforcerSingleFunction extends ForwardRuleEnforcer {

  /**
   * Matches calls whose argument regions start being tracked when the call exits.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _functionParameterMatcher;
  /**
   * Matches calls whose assigned regions stop being tracked; such calls also skip the access check
   * on entry.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _assignmentMatcher;

  /**
   * TrackedSet key marking a set that has already been reported; the violation search skips any
   * set carrying it.
   */
  private static final String _REPORTED = "reported"; //$NON-NLS-1$
  /**
   * TrackedSet key holding the path index where tracking began, used to cut the reported path.
   */
  private static final String _OMITTED_ELEMENTS = "omittedElements"; //$NON-NLS-1$

  protected SubsequentlyUseRuleEnforcerSingleFunction(InputStream modelsInputStream, ParameterizableMap parameters, IRuleDescriptor ruleDescriptor) {
    super(parameters, ruleDescriptor);
    // Both aspects are read from the single models stream, so the two matchers share one modeler
    // builder.
    IModelersBuilder<ModelMethodDescriptor> modelerBuilder = UModels.buildModel(new InputStream[]{modelsInputStream}, new IModelInterpreter[]{
        new SimpleModelAspectInterpreter(ModelAspectId.FUNCTION_PARAMETER, "function_param"), //$NON-NLS-1$
        new SimpleModelAspectInterpreter(ModelAspectId.ASSIGNMENT, "assignment") //$NON-NLS-1$
    });
    _functionParameterMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelerBuilder.getModeler(ModelAspectId.FUNCTION_PARAMETER));
    _assignmentMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelerBuilder.getModeler(ModelAspectId.ASSIGNMENT));
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement element) {
    // Any method leader may be a suspicious point; the matcher's preSimulation then accepts only
    // interesting leaders.
    return UControlFlowElement.isMethodLeader(element.getCfgElement());
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new SubsequenlyForwardUseSuspiciousPointMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new SubsequenlyForwardUseViolationDetector(state);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    return new PredefinedPresentationProvider(violation, null, null);
  }

  private final class SubsequenlyForwardUseSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

    SubsequenlyForwardUseSuspiciousPointMatcher(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement currentPathElement) {
      IControlFlowElement currentCfgElement = currentPathElement.getCfgElement();
      if (UControlFlowElement.isInterestingMethodLeader(currentCfgElement)) {
        // Stopping the path from leaving or entering functions keeps the search inside the
        // function where it starts.
        getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
        getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
        // Violation search is turned on only here, so the detector sees only paths that start at
        // an interesting method leader.
        getState().activateViolationSearch();
        return true;
      }
      return false;
    }

  }

  private class SubsequenlyForwardUseViolationDetector extends ForwardViolationDetector {

    public SubsequenlyForwardUseViolationDetector(RuleState state) {
      super(state);
    }

    @Override
    public boolean shouldProcessFurther() {
      // Processing of the path stops at a canceling instruction.
      return !isCancelingInstruction();
    }

    @Override
    public boolean preSimulation(IPathElement currentPathElement) {
      // Method exits and assignment-model entries go straight to the base step, so their accessed
      // values are neither cleared nor checked here; assignment calls are handled at their exit by
      // the listener.
      if(currentPathElement instanceof MethodExit || isAssignmentMatch(currentPathElement)) {
        return super.preSimulation(currentPathElement);
      }
      if(currentPathElement instanceof MethodEntering) {
        IMethodCall methodCall = ((MethodEntering) currentPathElement).getMethodCall();
        // Entering a copy or move constructor or a destructor overwrites the target object, so
        // tracking ends for its region and for every region referring to it.
        if(UFlags.isConstructorCopyMove(methodCall.getTargetMethod().getFlags()) || UFlags.isDestructor(methodCall.getTargetMethod().getFlags())) {
          Region objectRegion = USimulationStateReading.getRegion((AbstractSimulationState)getPath().getSimulationState(), methodCall.getTargetObject());
          clearRegionAndReferringRegions(objectRegion);
        }
      }
      // cfg element flag bit 39
      if(UCfeFlags.testFlag(currentPathElement.getCfgElement(), UCfeFlags.VACUOUS_DESTRUCTOR)) {
        // Elements carrying this flag are cast to single definitions; the defined local's region
        // is then cleared in the same way.
        ISingleDefinition definition = (ISingleDefinition) currentPathElement;
        IExpression localVariable = definition.getDefiningExpression();
        Region localVariableRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), localVariable);
        clearRegionAndReferringRegions(localVariableRegion);
      }
      // Runs after the clearing above, so a region cleared at this element is not reported for
      // this same element.
      checkExpressionsForViolation(currentPathElement.getCfgElement().getAccessedValues());
      return super.preSimulation(currentPathElement);
    }

    @Override
    public void postSimulation(IPathElement currentPathElement) {
      // Listeners run after the base post-simulation step; the assignment listener runs second, so
      // its clearing sees any set the parameter listener has just filled.
      super.postSimulation(currentPathElement);
      RuleState state = getState();
      if(currentPathElement instanceof MethodExit) {
        MethodExit methodExit = (MethodExit) currentPathElement;
        UAffectedElement.invokeActionOnAffectedElement(_functionParameterMatcher, methodExit.getMethodCall(), state, false, new FunctionParamAffectedElementListener(state));
        UAffectedElement.invokeActionOnAffectedElement(_assignmentMatcher, methodExit.getMethodCall(), state, false, new AssignmentAffectedElementListener(state));
      }
    }

    /**
     * True only for a MethodEntering element whose call matches the assignment model.
     */
    private boolean isAssignmentMatch(IPathElement currentPathElement) {
      if(!(currentPathElement instanceof MethodEntering)) {
        return false;
      }
      IMethodCall methodCall = ((MethodEntering) currentPathElement).getMethodCall();
      return _assignmentMatcher.match(methodCall, methodCall.getTargetMethod());
    }

    /**
     * Collects the expression's region followed by its chain of reference targets in order; for a
     * pointer p to q to x it yields p, q, x.
     */
    private Set<Region> getRegionsForAffectedElement(ISimpleExpression expression) {
      Region affectedRegion = UAffectedElement.getRegion(expression , getState());
      Set<Region> regions = new LinkedHashSet<>();
      getRegionsForAffectedElement(affectedRegion, regions);
      return regions;
    }

    /**
     * The recursion ends at a null region, that is, when a region has no reference target.
     */
    private void getRegionsForAffectedElement(Region affectedRegion, Set<Region> result) {
      if(affectedRegion != null) {
        result.add(affectedRegion);
        getRegionsForAffectedElement(USimulationStateReading.getReferenceTarget(getState().getSimulationState(), affectedRegion), result);
      }
    }

    /**
     * For each accessed expression, every region in its chain is tried, with regions referring to
     * it tried before the region itself; one expression can yield several reports, each from a
     * different tracked set.
     */
    private void checkExpressionsForViolation(ISimpleExpression[] expressions) {
      for(ISimpleExpression expression : expressions) {
        Set<Region> affectedRegions = getRegionsForAffectedElement(expression);
        for(Region affectedRegion : affectedRegions) {
          for(Region referringRegion : USimulationStateReading.getReferringRegions(getState().getSimulationState(), affectedRegion)) {
            tryViolate(referringRegion, expression);
          }
          tryViolate(affectedRegion, expression);
        }
      }
    }

    /**
     * Formats the first error pattern with the expression's text, queues the violation, and then
     * marks the set as reported so later accesses skip it.
     */
    private void violate(ISimpleExpression expression, TrackedSet trackedSet) {
      String sExpressionPresentation = UExpressionDumper.getPresentationForExpression(getPath(), expression);
      final String sMessage = UFormat.format(SubsequentlyUseRuleEnforcerSingleFunction.this.getDescriptor().getErrorMessagePatterns()[0], sExpressionPresentation);
      // Stored as path size minus one when tracking began, so this is the index of the call that
      // started tracking.
      int omittedElements = (int) trackedSet.getValue(_OMITTED_ELEMENTS);
      violateAndContinue(new RuleListener.ViolationTransition(getState(), SubsequentlyUseRuleEnforcerSingleFunction.this) {
        public static final long serialVersionUID = 1L;
        @Override
        public void apply(RuleState ruleState) {
          // The reported path is cut so that it begins at the call where tracking started.
          FinishedFlowPath violationPath = new FinishedFlowPath(getNewPath(getPath(), omittedElements));
          ruleState.getRuleListener().violate(violationPath, SubsequentlyUseRuleEnforcerSingleFunction.this, getErrorMessage());
          if (ruleState != null) {
            ruleState.getRuleListener().getViolationCheckResult().setViolation((Violation)ruleState.getRuleListener().getViolationCheckResult().getViolation());
          }
        }
        @Override
        protected String getErrorMessage() {
          return sMessage;
        }
      });
      trackedSet.addValue(_REPORTED, true);
    }

    private FlowPath getNewPath(FlowPath oldPath, int omittedElements) {
      // Starts from the element at index omittedElements and appends every later element; with 10
      // elements and omittedElements 4, the new path holds indices 4 through 9, which is 6
      // elements.
      FlowPath newPath = new FlowPath(oldPath.getElementPointer(omittedElements).getPathElement());
      IFlowPathElementPointer pathElementPointer = oldPath.getFirstElementPointer();
      int iterator = 0;
      while(pathElementPointer != null) {
        if(iterator > omittedElements) {
          IPathElement pathElement = pathElementPointer.getPathElement();
          newPath.appendLast(pathElement);
        }
        iterator++;
        pathElementPointer = pathElementPointer.getNext();
      }
      return newPath;
    }

    /**
     * Reports only when an unreported tracked set covers the region; otherwise nothing happens.
     */
    private void tryViolate(Region affectedRegion, ISimpleExpression expression) {
      TrackedSet trackedSet = getAffectedTrackedSet(affectedRegion);
      if(trackedSet != null) {
        violate(expression, trackedSet);
      }
    }

    /**
     * Returns the first unreported set in list order that covers the region, or null when no set
     * does.
     */
    private TrackedSet getAffectedTrackedSet(Region affectedRegion) {
      for(TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
        if(!trackedSet.containsKey(_REPORTED)) {
          if(isAffectedTrackedSet(trackedSet, affectedRegion)) {
            return trackedSet;
          }
        }
      }
      return null;
    }

    /**
     * A set covers a region when it holds it directly or holds a structure region that has the
     * region nested inside it at any depth, such as a field of a tracked struct.
     */
    private boolean isAffectedTrackedSet(TrackedSet trackedSet, Region affectedRegion) {
      if(trackedSet.contains(affectedRegion)) {
        return true;
      }
      for(Region region : trackedSet) {
        if(region instanceof StructureRegion && isSubRegionsContainsAffectedRegion((StructureRegion) region, affectedRegion)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Searches depth-first through nested structure sub-regions, comparing with equals.
     */
    private boolean isSubRegionsContainsAffectedRegion(StructureRegion structureRegion, Region affectedRegion) {
      for(Region subRegion: structureRegion.getSubRegions()) {
        if(subRegion.equals(affectedRegion)) {
          return true;
        } else if(subRegion instanceof StructureRegion && isSubRegionsContainsAffectedRegion((StructureRegion)subRegion, affectedRegion)){
          return true;
        }
      }
      return false;
    }

    /**
     * Only unreported sets are touched; a set that held the region is emptied and its stored
     * values, such as the omitted-elements index, are dropped.
     */
    private void clearRegion(Region addedRegion) {
      for(TrackedSet ts : getState().getTrackedSetsArrayList()) {
        if(ts.getValue(_REPORTED) == null){
          if(ts.clearIfContains(addedRegion)){
            ts.clearValues();
          }
        }
      }
    }

    @Override
    public void regionAssignment(Region destRegion, Value value, RegionAssignmentInfo assignmentInfo) {
      // Assigning into a region overwrites it, so tracking ends for that region and for the
      // regions referring to it.
      super.regionAssignment(destRegion, value, assignmentInfo);
      clearRegionAndReferringRegions(destRegion);
    }

    @Override
    public void regionCopy(Region srcRegion, Region destRegion) {
      // The copy destination is overwritten in the same way.
      super.regionCopy(srcRegion, destRegion);
      clearRegionAndReferringRegions(destRegion);
    }

    /**
     * Clears the region and each region that refers to it directly; regions referring to those are
     * not followed.
     */
    private void clearRegionAndReferringRegions(Region addedRegion) {
      clearRegion(addedRegion);
      for(Region referringRegion : USimulationStateReading.getReferringRegions(getState().getSimulationState(), addedRegion)) {
        clearRegion(referringRegion);
      }
    }

    /**
     * Handles matched function parameters at call exit by starting tracking or by reporting a
     * repeated pass.
     */
    private class FunctionParamAffectedElementListener extends AbstractAffectedElementListener {

      private RuleState _ruleState;

      public FunctionParamAffectedElementListener(RuleState state) {
        _ruleState = state;
      }

      @Override
      public void performAction(ILValue parameterExpression, Region parameterRegion) {
        // Only scalar parameter regions are handled; the region looked up is the parameter's
        // reference target where one can be taken.
        if(parameterRegion instanceof ScalarRegion) {
          Region affectedRegion = USimulationState.getReferenceTargetIfCan((ScalarRegion) parameterRegion, getSimulationContext());
          TrackedSet trackedSet = _ruleState.getFirstContainsTrackedSet(affectedRegion);
          if(trackedSet == null) {
            // First sighting takes an empty set and records the current element's index; with a
            // path of 7 elements, 6 is stored.
            trackedSet = getState().getFirstEmptyTrackedSet();
            trackedSet.add(affectedRegion);
            trackedSet.addValue(_OMITTED_ELEMENTS, getPath().getSize() - 1);
          } else {
            // A region that is already tracked and passed to a matched function again counts as a
            // use.
            tryViolate(affectedRegion, parameterExpression);
          }
        }
      }
    }

    /**
     * Ends tracking for regions written by assignment-model calls; unlike clearRegion, it also
     * empties sets that were already reported.
     */
    private class AssignmentAffectedElementListener extends AbstractAffectedElementListener  {

      private RuleState _ruleState;

      public AssignmentAffectedElementListener(RuleState state) {
        _ruleState = state;
      }

      @Override
      public void performAction(ILValue lExpression, Region affectedRegion) {
        clearTrackedSetIfContainsRegion(affectedRegion);
        // For a scalar region, the region it refers to is cleared as well.
        if(affectedRegion instanceof ScalarRegion) {
          Region referenceRegion = USimulationStateReading.getReferenceTarget(getState().getSimulationState(), affectedRegion);
          clearTrackedSetIfContainsRegion(referenceRegion);
        }
      }

      private void clearTrackedSetIfContainsRegion(Region affectedRegion) {
        // A null region, such as a scalar that has no reference target, is ignored.
        if(affectedRegion != null ) {
          for(TrackedSet ts : _ruleState.getTrackedSetsArrayList()) {
            if(ts.clearIfContains(affectedRegion)){
              ts.clearValues();
            }
          }
        }
      }
    }
  }
}
