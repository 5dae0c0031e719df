/*
 * Checks, along every simulated path, that an object handed to a thread-creating call stays alive
 * while that thread may still use it. On method entry, a call matched as both sharing an object
 * and yielding a new thread id opens a tracked entry. The entry holds the id's region, the
 * variables tied to the shared region, printable texts and a path offset, all stored at one shared
 * index in parallel lists. A later call on the same id, or a failed creation found through the
 * lock simulator, empties the entry. A scope end or thread terminator reached while an entry is
 * still non-empty records a violation, and the violations are reported after the paths are built.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks objects passed to a thread-creating call (matched by {@code _sharedObjectsMatcher} and
 * {@code _newThreadIdMatcher}) together with the region holding the new thread id. A call matched by
 * {@code _threadIdMatcher} on that region, or an unsuccessful thread creation, stops the tracking.
 * A violation is reported when a scope holding a variable related to a tracked object ends, or a
 * thread terminator is reached, while the tracking is still active.
 */
public class CppArgumentLiftimeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * Recognises calls that hand an object to the new thread; its single affected element is the
   * shared object.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _sharedObjectsMatcher;
  /**
   * Recognises later calls that take an existing thread id; the affected region of such a call
   * ends tracking of that id.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _threadIdMatcher;
  /**
   * Recognises calls that produce a new thread id; it must match together with the sharing matcher
   * for tracking to start.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _newThreadIdMatcher;
  /**
   * Recognises thread-creating methods whose outcome can be checked; on their exit a
   * lock-simulator extension is attached so a failed creation can later be detected.
   */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _createThreadConstraintMatcher;
  /**
   * Violations found during path building are collected here, reported in postBuildPaths and
   * dropped when a suspicious point finishes.
   */
  private final List<IViolation> _violations = new ArrayList<IViolation>();
  /**
   * Nesting depth of rule-state deep cloning; extensions are cloned only when the depth is 1. If
   * cloning an extension reaches another rule state's deepClone, that nested call sees depth 2 and
   * leaves its extension list empty.
   */
  int _deepClonelevel = 0;

  /**
   * Constructs instance of this rule.
   * 
   * @param model model for rule
   * @param parameterizableMap parameterizable options types and default values of them
   * @param descriptor rule descriptor
   */
  public CppArgumentLiftimeRuleEnforcer(InputStream model, ParameterizableMap parameterizableMap,
                                        IRuleDescriptor descriptor) {
    super(parameterizableMap, descriptor);
    {
      // Builds one modeler per aspect from the rule model; each interpreter binds an aspect to the
      // model attribute that names the affected value.
      IModelersBuilder<ModelMethodDescriptor> modelBuilder = UModels.buildModel(new InputStream[] { model }, new IModelInterpreter[] {
        new SingleAffectedValueInterpreter(ModelAspectId.THREAD_ID, "thread_id"),
        new SingleAffectedValueInterpreter(ModelAspectId.NEW_THREAD_ID, "new_thread_id"),
        new SingleAffectedValueInterpreter(ModelAspectId.SHARED_OBJECT_ASPECT, "sharedObject"),
        new SingleAffectedValueInterpreter(ModelAspectId.FREE_MEMORY_MODEL, "freeMemory")});
      _sharedObjectsMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelBuilder.getModeler(ModelAspectId.SHARED_OBJECT_ASPECT));
      _threadIdMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelBuilder.getModeler(ModelAspectId.THREAD_ID));
      _newThreadIdMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelBuilder.getModeler(ModelAspectId.NEW_THREAD_ID));
    }
    {
      // The same model is read a second time through the correct-values resolver to obtain the
      // constraints describing a successful thread creation.
      IModelersBuilder<ModelMethodDescriptor> modelBuilder = new CorrectValuesConstraintResolver().getModelersBuilder(new InputStream[] { model });
      _createThreadConstraintMatcher = modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL);
    }
  }

  /**
   * Creates the rule-specific rule state.
   */
  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath p_startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory p_trackedSetFactory) {
    return new CppArgumentLifetimeRuleState(p_startingPath, p_trackedSetFactory);
  }

  /**
   * Instantiates the rule-specific violation detector.
   */
  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState p_ruleState) {
    return new CppArgumentLifetimeViolationDetector(p_ruleState);
  }

  private final class CppArgumentLifetimeRuleState extends SimulationBasedRuleEnforcer.RuleState {
    /**
     * The lists below are parallel to the tracked sets: index i of each list describes the tracked
     * set at index i. Element i here holds the variables whose scope end means the shared object
     * of entry i dies.
     */
    private List<Set<IScopedVariable>> _scopedVariables = new ArrayList<Set<IScopedVariable>>();
    /**
     * Per entry, the printed shared-object expression first and the printed thread-id expression
     * second; these fill the error message pattern.
     */
    private List<Pair<String, String>> _sPresentations = new ArrayList<Pair<String, String>>();
    /**
     * Per entry, the path size minus one at the moment tracking started; it is later passed to
     * getFlowPath when the violation trace is built.
     */
    private List<Integer> _noOfOmittedElements = new ArrayList<Integer>();
    /**
     * Lock-simulator extensions, one per thread-creation exit seen; extension i pairs with tracked
     * set i in handlePossibleUnsuccessfulThreadCreation.
     */
    private List<ILockSimulatorRuleStateExtension> _extensions = new ArrayList<ILockSimulatorRuleStateExtension>();

    public CppArgumentLifetimeRuleState(FlowPath p_startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory p_trackedSetFactory) {
      super(p_startingPath, p_trackedSetFactory);
    }

    /**
     * Appends a new entry at the next free index. A tracked set is created only when none exists
     * yet at that index, so a set already present there is reused.
     */
    private void add(Set<IScopedVariable> p_scopedVariables, Region p_elementAffectedByGetThreadId, String p_sSharedElementPresentation,
                     String p_sThreadIdPresentation, int noOfOmittedElements) {
      int index = _scopedVariables.size();
      if (this.getTrackedSetsArrayList().size() == index) {
        addNewTrackedSet();
      }
      this.getTrackedSetsArrayList().get(index).add(p_elementAffectedByGetThreadId);
      _scopedVariables.add(p_scopedVariables);
      _sPresentations.add(new Pair<String, String>(p_sSharedElementPresentation, p_sThreadIdPresentation));
      _noOfOmittedElements.add(Integer.valueOf(noOfOmittedElements));
    }

    /**
     * Empties every tracked set containing the region rather than removing the single region, so
     * the entry becomes inactive while its parallel list slots stay in place and indices remain
     * stable.
     */
    private void remove(Region p_elementAffectedByGetThreadId) {
      for (TrackedSet trackedSet : this.getTrackedSetsArrayList()) {
        if (trackedSet.contains(p_elementAffectedByGetThreadId)) {
          trackedSet.clear();
        }
      }
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap p_clones) throws CloneNotSupportedException {
      // Copies the lists so clones along diverging paths do not share entries; the inner
      // scoped-variable sets are copied too because they are mutable.
      CppArgumentLifetimeRuleState clone = (CppArgumentLifetimeRuleState) super.deepClone(p_clones);
      clone._scopedVariables = new ArrayList<Set<IScopedVariable>>();
      for (Set<IScopedVariable> sSet : _scopedVariables) {
        clone._scopedVariables.add(new LinkedHashSet<IScopedVariable>(sSet));
      }
      clone._sPresentations = new ArrayList<Pair<String, String>>();
      clone._sPresentations.addAll(_sPresentations);
      clone._noOfOmittedElements = new ArrayList<Integer>();
      clone._noOfOmittedElements.addAll(_noOfOmittedElements);

      clone._extensions = new ArrayList<ILockSimulatorRuleStateExtension>();
      _deepClonelevel++;
      if (_deepClonelevel == 1) {
        for (ILockSimulatorRuleStateExtension extension : _extensions) {
          clone._extensions.add((ILockSimulatorRuleStateExtension) extension.deepClone(p_clones));
        }
      }
      _deepClonelevel--;
      return clone;
    }
  }

  private final class CppArgumentLifetimeViolationDetector extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    /**
     * Constructs the violation detector.
     * 
     * @param p_ruleState the rule state
     */
    protected CppArgumentLifetimeViolationDetector(SimulationBasedRuleEnforcer.RuleState p_ruleState) {
      super(p_ruleState);
    }

    /**
     * Runs before each element: for each extension, if the lock simulator reports that the last
     * guarded creation failed on this path, the matching tracked set is emptied and the
     * extension's last path is reset.
     */
    private void handlePossibleUnsuccessfulThreadCreation() {
      CppArgumentLifetimeRuleState ruleState = (CppArgumentLifetimeRuleState) getState();
      int index = -1;
      for (ILockSimulatorRuleStateExtension extension : ruleState._extensions) {
        ++index;
        LockSimulator lockSimulator = new LockSimulator();
        if (lockSimulator.wasLastLockUnsuccessful(extension, this.getPath(), CppArgumentLiftimeRuleEnforcer.this.getPathBuildingEnvironment())) {
          extension.setLastPath(null);
          ruleState.getTrackedSetsArrayList().get(index).clear();
        }
      }
    }

    @Override
    public boolean preSimulation(IPathElement p_pathElement) {
      // Done first so that a creation already known to have failed cannot produce violations at
      // this element.
      handlePossibleUnsuccessfulThreadCreation();
      final PathSimulationState simulationState = this.getPath().getSimulationState();
      CppArgumentLifetimeRuleState ruleState = (CppArgumentLifetimeRuleState) getState();
      if (p_pathElement instanceof MethodEntering) {
        final MethodEntering methodEntering = (MethodEntering) p_pathElement;
        final IMethodCall methodCall = methodEntering.getMethodCall();
        final IModelMethod modelMethod = methodEntering.getTargetMethod();
        IMethodDescriptor sharingMD = _sharedObjectsMatcher.getAssociatedObject(methodCall, modelMethod, simulationState);
        IMethodDescriptor getThreadIdMethodDescr = _newThreadIdMatcher.getAssociatedObject(methodCall, modelMethod, simulationState);
        IMethodDescriptor getSameThreadIdMethodDescr = _threadIdMatcher.getAssociatedObject(methodCall, modelMethod, simulationState);
        // A call matching both the sharing and the new-id models starts tracking; this branch
        // takes priority over the same-id match below.
        if ((sharingMD != null) && (getThreadIdMethodDescr != null)) {
          final ISimpleExpression elementAffectedBySetSharing = UAffectedElement.getSingleAffectedElement(sharingMD, methodCall, ruleState);
          final ISimpleExpression elementAffectedByGetThreadId = UAffectedElement.getSingleAffectedElement(getThreadIdMethodDescr, methodCall, ruleState);
          // If either affected element cannot be resolved, nothing is tracked and the base
          // simulation proceeds unchanged.
          if (elementAffectedBySetSharing == null || elementAffectedByGetThreadId == null) {
            return super.preSimulation(p_pathElement);
          }

          final Region elementAffectedBySetSharingRegion = UAffectedElement.getRegion(elementAffectedBySetSharing, ruleState);
          final Region elementAffectedByGetThreadIdRegion = UAffectedElement.getRegion(elementAffectedByGetThreadId, ruleState);
          if (elementAffectedBySetSharingRegion == null || elementAffectedByGetThreadIdRegion == null) {
            return super.preSimulation(p_pathElement);
          }

          Set<IScopedVariable> scopedVariables = new LinkedHashSet<IScopedVariable>();

          // Scopes of every frame on the call stack are searched as well as the current one, so
          // caller locals that hold the shared object also count.
          for (MethodCallPathElement element : getPath().getForwardContext().getCallStack()) {
            traverseScope(UPathElement.getElementScope(element), elementAffectedBySetSharingRegion, scopedVariables);
          }
          traverseScope(UPathElement.getElementScope(p_pathElement), elementAffectedBySetSharingRegion, scopedVariables);

          UExpressionDumper.getPresentationForExpression(getPath(), elementAffectedByGetThreadId);
          // The recorded offset getSize() - 1 marks the call's position on the path at the time
          // tracking starts.
          ruleState.add(scopedVariables, elementAffectedByGetThreadIdRegion, UExpressionDumper.getPresentationForExpression(
                                                                                                                            getPath(),
                                                                                                                            elementAffectedBySetSharing),
                        UExpressionDumper.getPresentationForExpression(getPath(), elementAffectedByGetThreadId), getPath().getSize() - 1);
        } else if (getSameThreadIdMethodDescr != null) {
          // Only a call with exactly one affected element ends tracking; with zero or several, the
          // entry stays active.
          List<ISimpleExpression> elementsAffectedByGetSameThreadId = UAffectedElement.getAffectedElements(getSameThreadIdMethodDescr, methodCall,
                                                                                                           ruleState);
          if (elementsAffectedByGetSameThreadId.size() == 1) {
            ruleState.remove(UAffectedElement.getRegion(elementsAffectedByGetSameThreadId.get(0), ruleState));
          }
        }
      } else if (p_pathElement instanceof IScopeEnd) {
        // A scope end may kill a variable tied to a tracked object, so active entries are checked
        // against its members.
        tryToFindViolations(ruleState, (IScopeEnd) p_pathElement);
      }
      return super.preSimulation(p_pathElement);
    }

    @Override
    public void postSimulation(IPathElement p_pathElement) {
      // The base simulation runs first so that the exit's effects are already in the state used
      // below.
      super.postSimulation(p_pathElement);
      CppArgumentLifetimeRuleState ruleState = (CppArgumentLifetimeRuleState) getState();
      // The size check attaches an extension only when exactly one tracked set has no extension
      // yet. For example, after the first tracked call there is 1 set and 0 extensions, so 0 + 1
      // == 1 and the new extension takes index 0.
      if (p_pathElement instanceof MethodExit && ruleState._extensions.size() + 1 == ruleState.getTrackedSetsArrayList().size()) {
        MethodExit methodExit = (MethodExit) p_pathElement;
        ModelMethodDescriptor methodDescriptor = _createThreadConstraintMatcher.getAssociatedObject(methodExit.getTargetMethod());
        if (methodDescriptor != null) {
          ILockSimulatorRuleStateExtension extension = new LockSimulatorRuleStateExtension();
          ruleState._extensions.add(extension);
          LockSimulator.setConstraints(methodExit, methodDescriptor, extension, getPath());
        }
      }
      if (p_pathElement instanceof MethodEntering) {
        IModelDescriptor descriptor = CppArgumentLiftimeRuleEnforcer.this.getPathBuildingEnvironment().getTerminatorDescriptor(((MethodEntering) p_pathElement).getTargetMethod());
        if (descriptor != null) {
          ModelAspectId aspectId = descriptor.getModelAspectId();
          // Reaching a thread terminator with a null scope end makes every active entry a
          // violation.
          if (aspectId == ModelAspectId.THREAD_TERMINATOR_MODEL) {
            tryToFindViolations(ruleState, null);
          }
        }
      }
    }

    /**
     * Walks from the given scope outward through enclosing scopes until a null scope, collecting
     * variables tied to the shared region.
     */
    private void traverseScope(VariableVisibilityScope p_scope, Region p_elementAffectedBySetSharingRegion, Set<IScopedVariable> p_scopedVariables) {
      if (p_scope == null) {
        return;
      }
      for (IScopedVariable expression : p_scope.getMembers()) {
        // Temporaries are never collected. In a parameter scope, arrays, pointers and by-reference
        // parameters are skipped. In other scopes only pointers and by-reference variables are
        // skipped, so a local array is still checked.
        if (expression instanceof TemporaryVariable || (p_scope instanceof MethodParameterScope && UModelGeneralType.isArrayOrPointerOrByRef(expression.getType()))
            || (!(p_scope instanceof MethodParameterScope) && UModelGeneralType.isPointerOrByRef(expression.getType()))) {
          continue;
        }
        Region exprReg = USimulationStateReading.getRegion(getPath().getSimulationState(), expression);
        Set<Region> exprWithChildrenRegion = new LinkedHashSet<Region>();
        // The variable matches if the shared region equals its own region, any sub-region of a
        // compound region, or any region reached by following reference targets.
        getRegionWithChildren(exprReg, exprWithChildrenRegion);
        if (exprWithChildrenRegion.contains(p_elementAffectedBySetSharingRegion)) {
          p_scopedVariables.add(expression);
        }
        /*-
         * Add the variable if it is one of the visible references to the shared region
         */
        References simRef = USimulationState.getReferences(getPath().getSimulationState(), p_elementAffectedBySetSharingRegion,
                                                           IdentifiableComparator.INSTANCE);
        // A variable is also collected when it is one of the visible references to the shared
        // region, even if its own region does not contain it.
        for (References.Reference ref : simRef.visibleReferences()) {
          ISimpleLValue sLval = ref.getLocalizedReference().getSimpleLValue();
          if (expression.equals(sLval)) {
            p_scopedVariables.add(expression);
          }
        }
      }
      traverseScope(p_scope.getEnclosingScope(), p_elementAffectedBySetSharingRegion, p_scopedVariables);
    }

    /**
     * Depth-first collection into p_retVal. Because add returns false for a region already
     * present, cycles through compound members or reference targets end the recursion.
     */
    private void getRegionWithChildren(Region p_region, Set<Region> p_retVal) {
      if (!p_retVal.add(p_region)) {
        return;
      }
      if (p_region instanceof CompoundRegion) {
        Collection<Region> subRegions = ((CompoundRegion) p_region).getSubRegions();
        for (Region region : subRegions) {
          getRegionWithChildren(region, p_retVal);
        }
      }
      Region targetRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), p_region);
      if (targetRegion != null) {
        getRegionWithChildren(targetRegion, p_retVal);
      }
    }
  }

  /**
   * A null p_pathElement means a thread terminator was reached, which flags every non-empty
   * tracked set. Otherwise entry i is flagged when any member of the ending scope is in its
   * recorded variable set. Empty sets are skipped because their tracking was ended.
   */
  private void tryToFindViolations(CppArgumentLifetimeRuleState p_ruleState, IScopeEnd p_pathElement) {
    int index = -1;
    for (TrackedSet trackedSet : p_ruleState.getTrackedSetsArrayList()) {
      ++index;
      if (trackedSet.isEmpty()) {
        continue;
      }
      boolean violate = false;
      if (p_pathElement != null) {
        for (IScopedVariable expression : p_pathElement.getScope().getMembers()) {
          if (p_ruleState._scopedVariables.get(index).contains(expression)) {
            violate = true;
          }
        }
      } else {
        violate = true;
      }
      if (violate) {
        Pair<String, String> sPresentation = p_ruleState._sPresentations.get(index);
        // The first error pattern receives the shared-object text and then the thread-id text
        // recorded for this entry.
        String sErrorMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sPresentation.getFirst(), sPresentation.getSecond());
        // The depth is the current path size, which is where the object's lifetime ended, not
        // where tracking began.
        int nViolationDepth = p_ruleState.getPath().getSize();
        FinishedFlowPath finishedFlowPath = new FinishedFlowPath(getFlowPath(p_ruleState, p_ruleState._noOfOmittedElements.get(index), null, null));
        Violation violation = new Violation(finishedFlowPath, finishedFlowPath.getFlowPath().getViolationBeginningPointer(), this, sErrorMessage, 'P');
        violation.setViolationDepth(nViolationDepth);
        _violations.add(violation);
      }
    }
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    for (IViolation violation : _violations) {
      // Reporting is deferred until all paths are built, so violations found on every path of this
      // point are reported together.
      reportViolation(violation);
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement p_suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(p_suspiciousPoint);
    // Clears after the base notification so violations from one suspicious point are not reported
    // again for the next.
    _violations.clear();
  }
}
