/*
 * Runs a forward, simulation-based rule that tracks tainted memory regions along analysed paths
 * and reports when they reach dangerous methods. The constructor builds the matchers and fragments
 * from a matchers bundle. One shared propagation fragments object is handed to every
 * dangerous-method and matching fragment, so a propagation guide set on it reaches all of them.
 * The suspicious-point matcher seeds and spreads taint at method entries, scope starts, copies and
 * assignments. The violation detector then pushes taint forward through the rule state's default
 * tracked set, runs the dangerous-method fragment and drops regions that hold null. initialize
 * must run before simulation so that both matching fragments receive the method info provider.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.ReferredRegionsTrackedSet;
import com.ellelia.flowanalysis.common.core.rules.RuleCheckingContext;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.URuleId;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.CompositeAndRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Enforcer for rules holding tainted data propagation logic.
 */
public class TaintedDataRuleEnforcer extends ForwardRuleEnforcer {

  /** Propagation of tainted data between regions. */
  private final Propagation _propagation;

  /** Fragments propagating tainted data through method parameters. */
  private final TaintedDataPropagationFragments _propagationFragments;

  /** Fragment looking for run of dangerous methods with tainted fields/parameters. */
  private final DangerousMethodFragment _dangerousFragment;

  /** Fragment looking for run of methods with tainting parameters. */
  private final TaintedDataMatchingFragments _methodMatchingFragments;
  /** Fragment looking for tainting methods by parameters. */
  private final TaintedDataMatchingFragments _typeMatchingFragments;

  /**
   * Used in three places: by both dangerous-method fragments, by the binary-method execution mode
   * to keep unknown values off dangerous calls' parameters, and to skip parameter propagation into
   * dangerous calls.
   */
  private final IMethodCallMatcher _dangerousMethodsMatcher;

  /**
   * Decides taint by type in typeIsTainted. It is also wrapped, with flag true, in the
   * excluded-types region matcher that all propagation and matching fragments share.
   */
  private final ITypeMatcher _taintedTypesMatcher;
  /**
   * Reported as a suspicious point for any matching method call whose return type is not itself
   * tainted. It is also given to the propagation and matching fragments.
   */
  private final IMethodCallMatcher _taintingMethodsMatcher;

  /**
   * Build order matters: _propagationFragments must exist before the dangerous fragment and both
   * matching fragments, since each of them receives it. excludedTypesMatcher is a final local so
   * the anonymous subclasses below can capture it.
   */
  public TaintedDataRuleEnforcer(TaintedDataMatchersBundle matchersFactory, ParameterizableMap parameters, IRuleDescriptor ruleDescriptor) {
    super(parameters, ruleDescriptor);

    _taintedTypesMatcher = matchersFactory.getTaintedTypesMatcher();
    // The composite holds a single matcher, so it decides exactly as the excluded-types matcher
    // does.
    IRegionMatcher targetRegionMatcher = new CompositeAndRegionMatcher(new IRegionMatcher[] {new ExcludedTypesRegionMatcher(_taintedTypesMatcher, true)});

    final ITypeMatcher excludedTypesMatcher = matchersFactory.getExcludedTypesMatcher();
    _propagation = new Propagation(TaintedDataListener.INSTANCE, targetRegionMatcher, _taintedTypesMatcher, excludedTypesMatcher);

    _taintingMethodsMatcher = matchersFactory.getTaintingMethodsMatcher();
    _dangerousMethodsMatcher = matchersFactory.getDangerousMethodsMatcher();

    final IMethodCallMatcher validationMethodsMatcher = matchersFactory.getValidationMethodsMatcher();
    // getDescriptor is usable here because super has already stored the descriptor. The rule id is
    // reduced to its original form before the fragments get it.
    _propagationFragments = new TaintedDataPropagationFragments(validationMethodsMatcher, _taintingMethodsMatcher, URuleId.getOriginalRuleId(getDescriptor().getRuleDescription()));
    // The top-level dangerous fragment is built with flag true. The one nested inside the
    // method-matching fragments gets false.
    _dangerousFragment = new DangerousMethodFragment(this, _dangerousMethodsMatcher, excludedTypesMatcher, true, _propagationFragments);

    final AbstractMethodMatcher taintedParametersMatcher = matchersFactory.getTaintedParametersMatcher();
    // This variant processes parameters first with a tainting-method fragment, then with a
    // tainted-type initialization fragment that wraps its own dangerous-method fragment.
    _methodMatchingFragments = new TaintedDataMatchingFragments(_taintedTypesMatcher, targetRegionMatcher, _taintingMethodsMatcher, _propagationFragments, taintedParametersMatcher) {
      @Override
      protected TaintedDataFragments.ITaintedDataRuleFragment createParametersProcessingFragments() {
        return new TaintedDataFragments.CompositeTaintedDataRuleFragment(
          new TaintingMethodFragment(),
          new TaintedTypeInitializationFragment(new DangerousMethodFragment(TaintedDataRuleEnforcer.this, _dangerousMethodsMatcher, excludedTypesMatcher, false, _propagationFragments))
        );
      }
    };
    // This variant differs only in how it processes parameters: it matches tainting methods by
    // their parameters.
    _typeMatchingFragments = new TaintedDataMatchingFragments(_taintedTypesMatcher, targetRegionMatcher, _taintingMethodsMatcher, _propagationFragments, taintedParametersMatcher) {
      @Override
      protected TaintedDataFragments.ITaintedDataRuleFragment createParametersProcessingFragments() {
        return new TaintingMethodByParameterFragment();
      }
    };
  }

  /**
   * Both matching fragments and the dangerous fragments hold this same _propagationFragments
   * instance, so the guide takes effect for all of them.
   */
  protected void setPropagationGuide(MethodPropagationGuide propagationGuide) {
    _propagationFragments.setPropagationGuide(propagationGuide);
  }

  @Override
  public void initialize(RuleCheckingContext checkingContext, PathBuildingEnvironment pathBuildingEnvironment, IPathBuilderFactory pathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory) {
    // Calls super first, then passes getMethodInfoProvider() to both matching fragments. Before
    // this runs they have no provider.
    super.initialize(checkingContext, pathBuildingEnvironment, pathBuilderFactory, ruleRunnerFactory);
    _methodMatchingFragments.setMethodInfoProvider(getMethodInfoProvider());
    _typeMatchingFragments.setMethodInfoProvider(getMethodInfoProvider());
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElement) {
    IControlFlowElement cfe = pathElement.getCfgElement();

    // all method leaders are matching...
    if (UControlFlowElement.isMethodLeader(cfe)) {
      return true;
    }
    for (ISimpleExpression accessedValue : cfe.getAccessedValues()) {
      if (accessedValue instanceof ITyped && typeIsTainted(((ITyped) accessedValue).getType())) {
        return true;
      }
    }
    if (pathElement instanceof IDefinition) {
      for (ILValue definedVariable : ((IDefinition) pathElement).getDefinedVariables()) {
        if (typeIsTainted(definedVariable.getType())) {
          return true;
        }
      }
    }
    if (pathElement instanceof MethodCallPathElement) {
      IModelMethod method = ((MethodCallPathElement) pathElement).getTargetMethod();
      // The null check avoids unwrapping a missing return type. A method without one is judged
      // only by the tainting-methods matcher.
      if (method.getReturnGeneralType() != null && typeIsTainted(method.getReturnGeneralType())) {
        return true;
      } else {
        // For method call elements the matcher's answer is final. The method returns here and
        // never reaches the false at the end.
        return _taintingMethodsMatcher.match(((MethodCallPathElement) pathElement).getMethodCall(), method);
      }
    }
    return false;
  }

  private boolean typeIsTainted(IModelGeneralType type) {
    // Reduces the type to its element type and then its target simple type before matching. A null
    // simple type counts as not tainted.
    type = UModelGeneralType.getElementType(type);
    IModelType simpleType = UModelGeneralType.getTargetSimpleType(type);
    return simpleType != null && _taintedTypesMatcher.match(simpleType);
  }

  @Override
  protected PathBuildingInstruction getPathCompleterPathLengthValidatorInstruction() {
    // When path completion hits the length limit, building of that path is cancelled.
    return PathBuildingInstruction.CANCEL_PATH_BUILDING_LENGTH;
  }

  @Override
  public boolean usesSlices() {
    return true;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new TaintedDataMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new SecurityViolationDetector(state);
  }

  @Override
  protected TrackedSet getTrackedSet(int callDepth, Set<Region> regions, RuleState state) {
    // callDepth is ignored. Every call builds a new tracked set over the given regions that refers
    // to _propagation when deciding what it tracks.
    return new ReferredRegionsTrackedSet(regions, _propagation, state);
  }

  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return true;
  }

  protected Propagation getPropagation() {
    return _propagation;
  }

  /**
   * Stateless, so one shared INSTANCE serves every rule state. A found region is added to the
   * listener's tracked set and its cause is stored for the violation message, and the method
   * always returns true.
   */
  private static final class TaintedDataListener implements ITaintedDataListener {
    @Override
    public boolean taintedRegionFound(Region region, String taintCause, RuleState state) {
      state.getRuleListener().addTracked(region);
      state.setCauseMessage(taintCause);
      return true;
    }

    static final ITaintedDataListener INSTANCE = new TaintedDataListener();
  }

  /**
   * Spreads taint while suspicious points are being searched. Both copies and assignments are
   * passed to the same _propagation, with the current rule state.
   */
  protected class TaintedDataMatcher extends ForwardSuspiciousPointMatcher {

    protected TaintedDataMatcher(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void regionCopy(Region source, Region target) {
      _propagation.propagate(source, target, getState());
    }

    @Override
    public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
      _propagation.propagate(value, region, getState());
    }

    @Override
    public boolean preSimulation(IPathElement pathElement) {
      final RuleState ruleState = getState();
      // Method-matching fragments run before the entry is simulated. The cast is valid because the
      // code treats every MethodEntering as a MethodCallPathElement.
      if (pathElement instanceof MethodEntering) {
        _methodMatchingFragments.processParametersFragment((MethodCallPathElement) pathElement, ruleState, _propagation);
      }
      return true;
    }

    @Override
    public boolean shouldPerformSimulation(IPathElement pathElement) {
      // Simulation stops for the remaining elements once a violation has been recorded on this
      // state.
      return !hasViolation();
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      RuleState ruleState = getState();
      if (pathElement instanceof MethodEntering) {
        // Type-matching fragments run after the entry is simulated, so they see parameter values
        // already bound.
        _typeMatchingFragments.processParametersFragment((MethodCallPathElement) pathElement, ruleState, _propagation);
      }
      if (pathElement instanceof IScopeStart) {
        _methodMatchingFragments.enforceScopeEnteringFragments((IScopeStart) pathElement, ruleState, _propagation);
      }
      // The base handling runs last, after both fragment passes have updated the tracked regions.
      super.postSimulation(pathElement);
    }

    @Override
    public boolean shouldNotApplyNewCastFacts() {
      return true;
    }
  }

  protected class SecurityViolationDetector extends ForwardViolationDetector {

    public SecurityViolationDetector(RuleState state) {
      super(state);
    }

    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      // For calls matched as dangerous, this mode returns false instead of the default answer, so
      // their parameters do not receive unknown values.
      return new BinaryMethodsExecutionMode(null, false) {
        @Override
        public Boolean assignUnknownValuesToParams(MethodCallPathElement methodCallPathElement) {
          if (_dangerousMethodsMatcher.match(methodCallPathElement.getMethodCall(),
                                             methodCallPathElement.getTargetMethod(),
                                             getState().getSimulationState())) {
            return false;
          }
          return super.assignUnknownValuesToParams(methodCallPathElement);
        }
      };
    }

    @Override
    public void regionAssignment(Region region, Value value, RegionAssignmentInfo assignmentInfo) {
      // A null value carries nothing to propagate or clear, so it is ignored.
      if (value != null) {
        regionValueKnown(region, value);
      }
    }

    @Override
    public void regionCopy(Region source, Region target) {
      // A copy from a tracked source taints the target. A copy from an untracked source clears the
      // target. For example, b = a with a tracked makes b tracked, and a later b = c with c
      // untracked removes b.
      TrackedSet trackedSet = getState().getDefaultTrackedSet();
      if (trackedSet.contains(source)) {
        _propagation.propagateForward(source, target, getState(), trackedSet, Propagation.NON_MODELED_PROPAGATION);
      } else {
        trackedSet.remove(target);
      }
    }

    /**
     * If the related region is tracked, its taint flows into target. If there is no related
     * region, target is removed only when it is scalar and the value was a Constant.
     */
    private void propagateOrRemoveRegion(Region target, Region regionToRemove, boolean remove) {
      if (regionToRemove != null) {
        TrackedSet trackedSet = getState().getDefaultTrackedSet();
        if (trackedSet.contains(regionToRemove)) {
          _propagation.propagateForward(regionToRemove, target, getState(), trackedSet, Propagation.NON_MODELED_PROPAGATION);
        }
      } else if ((target instanceof ScalarRegion) && remove) {
        regionRemoval(target);
      }
    }

    @Override
    public void regionValueKnown(Region target, Value value) {
      // Only constants clear a scalar target. Other values with no referring or referenced region
      // leave the target as it was.
      boolean remove = value instanceof Constant;
      // Each region that refers to the value may pass taint to the target. The value's own
      // reference target is then handled the same way.
      Collection<Region> regionsToRemove = getState().getSimulationState().getReferringRegions(value);
      for (Region regionToRemove : regionsToRemove) {
        propagateOrRemoveRegion(target, regionToRemove, remove);
      }
      Region regionToRemove = getState().getSimulationState().getReferenceTarget(value);
      propagateOrRemoveRegion(target, regionToRemove, remove);
    }

    @Override
    public void formulaFactFound(Region leftValue, Formula formula) {
      _propagation.propagate(formula, leftValue, getState());
    }

    @Override
    public void assignmentInLoopFound(Region leftValue, UnknownDependencyInLoop unknownDependencyInLoop, boolean assignmentSimple) {
      // Only simple assignments are handled. The loop's unknown operand becomes the region's value
      // and is then treated like any other newly known value.
      if (assignmentSimple) {
        final UnknownValue unknownValue = unknownDependencyInLoop.getOperand();
        ISimulationContext context = getSimulationContext();
        context.getSimulationState().setValue(leftValue, unknownValue, context);
        regionValueKnown(leftValue, unknownValue);
      }
    }

    @Override
    public boolean preSimulation(IPathElement pathElement) {
      // Regions are created for the call's arguments before entry, so changes to them show up in
      // the presentation transitions.
      if (pathElement instanceof MethodEntering) {
        forceCreatePresentationTransitions(((MethodEntering) pathElement).getMethodCall());
      }
      // Returns false, skipping simulation of this element, once a cancelling instruction has been
      // set.
      return !isCancelingInstruction();
    }

    /**
     * Records a violation and keeps simulating. The message is built only when requested, using
     * the legacy or current pattern for this rule id. It combines the value's printed form with
     * the cause stored by the taint listener.
     */
    private void violateAndContinue(final ILValue affectedElement) {
      violateAndContinue(new RuleListener.ViolationTransition(getState(), TaintedDataRuleEnforcer.this) {
        private static final long serialVersionUID = -2674926435726520310L;

        @Override
        protected String getErrorMessage() {
          String sMessagePattern;
          if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleId())) {
            sMessagePattern = Messages.TAINTED_DATA_ARRAY_ALLOCATION_MESSAGE;
          } else {
            sMessagePattern = com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataAllocRule_MessagePattern;
          }
          String valueName = UExpressionDumper.getPresentationForExpression(SecurityViolationDetector.this.getPath(), affectedElement);
          return UFormat.format(sMessagePattern, valueName, getState().getCauseMessage());
        }
      });
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      // The base processing runs first, so the checks below see this element's effects.
      super.postSimulation(pathElement);
      RuleState ruleState = getState();
      TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
      if (pathElement instanceof MethodEntering) {
        // Method entries always go to the dangerous fragment, along with any pre-affected regions
        // (none in this class).
        _dangerousFragment.process((MethodCallPathElement) pathElement, ruleState, defaultTrackedSet, _propagation, getPreAffectedRegions(ruleState));
      } else if (pathElement instanceof IReturnStatement &&
                 isDangerousMethod(pathElement.getCfgElement().getCfg().getMethod())) {
        // In this class isDangerousMethod always returns false, so this branch takes effect only
        // where that method is overridden.
        _dangerousFragment.process((IReturnStatement) pathElement, ruleState, defaultTrackedSet, _propagation, getPreAffectedRegions(ruleState));
      } else if (shouldReportOnArrayAllocation() && pathElement instanceof IDefinition) {
        IDefinition definintion = (IDefinition) pathElement;
        IExpression definitionExpression = definintion.getDefiningExpression();
        // Each array initializer element that is an lvalue in a tracked region raises its own
        // violation. Non-lvalue elements, such as literals, are skipped.
        if (definitionExpression instanceof ArrayInitExpression) {
          for (IExpression value : definitionExpression.getValues()) {
            if (value instanceof ILValue) {
              ILValue lvalue = (ILValue) value;
              Region lValueRegion = USimulationStateReading.getRegion(getState().getSimulationState(), lvalue);
              if (defaultTrackedSet.contains(lValueRegion)) {
                violateAndContinue(lvalue);
              }
            }
          }
        }
      }
      // remove tracked regions bound with null
      PathSimulationState state = getSimulationContext().getSimulationState();
      // Iterates over a copy so that removing from the tracked set cannot disturb the loop.
      for (Region r : new HashSet<Region>(defaultTrackedSet.getContainer())) {
        // A region whose current value is a null reference cannot carry tainted data and is
        // dropped.
        Value v = USimulationStateReading.getRegionValue(state, r);
        if (v instanceof NullReference) {
          defaultTrackedSet.remove(r);
        }
      }
    }

    protected Collection<Region> getPreAffectedRegions(RuleState ruleState) {
      // Returns null here. The value is passed unchanged to both dangerous-fragment calls.
      return null;
    }

    @Override
    public void methodModelSimulation(MethodCallPathElement pathElement) {
      // Modelled method calls use the default tracked set for parameter propagation.
      processParameterFragments(pathElement, getState().getDefaultTrackedSet());
    }

    protected void processParameterFragments(MethodCallPathElement pathElement, TrackedSet trackedSet) {
      // Calls matched as dangerous get no parameter propagation, so their arguments do not pass
      // taint onward.
      if (_dangerousMethodsMatcher.match(pathElement.getMethodCall(),
                                         pathElement.getTargetMethod(),
                                         getState().getSimulationState())) {
        // don't propagate tainted data to dangerous methods
        return;
      }
      // Paths where the call throws skip propagation, because the method does not complete
      // normally there.
      if (!UPathElement.isThrowingException(pathElement)) {
        _propagationFragments.processParametersFragment(pathElement, getState(), trackedSet, _propagation);
      }
    }

    /**
     * Iterates over method parameters and target object and forces creation
     * of regions, so that changed values will be handled by transitions tracking
     */
    private void forceCreatePresentationTransitions(IMethodCall methodCall) {
      for (ISimpleExpression par : methodCall.getParameters()) {
        if (!(par instanceof ILValue)) {
          continue;
        }
        RuleState state = getState();
        TrackedSet trackedSet = state.getDefaultTrackedSet();
        // The result of contains is discarded. The call is made for its side effect, and
        // getRegionNoListening obtains the region without notifying listeners.
        trackedSet.contains(USimulationState.getRegionNoListening(state.getSimulationContext(), (ILValue)par));
      }
      // The target object is handled like a parameter, but only when it is an lvalue. Otherwise
      // the method returns here.
      ITyped parTO = methodCall.getTargetObject();
      if (!(parTO instanceof ILValue)) {
        return;
      }
      RuleState state = getState();
      TrackedSet trackedSet = state.getDefaultTrackedSet();
      trackedSet.contains(USimulationState.getRegionNoListening(state.getSimulationContext(), (ILValue)parTO));
    }

    @Override
    public boolean shouldNotApplyNewCastFacts() {
      return true;
    }

    @Override
    public boolean canBeRemoved(Region region) {
      // A region stays in place while it is connected to any tracked region in the path's
      // simulation state. Otherwise the base class decides.
      for (Region r : getState().getDefaultTrackedSet()) {
        if (USimulationStateReading.isAnyConectionBetweenRegions(region, r, getState().getPath().getSimulationState())) {
          return false;
        }
      }
      return super.canBeRemoved(region);
    }
  }

  protected class TaintedDataTwoPassesPresentationProvider extends TwoPassesPresentationProvider {

    public TaintedDataTwoPassesPresentationProvider(IViolation violation) {
      super(new TransitionsTrackingSimulationPresentationProvider(violation));
    }

    @Override
    public String getPointMessage(IViolation violation) {
      IPathElement pathElement = violation.getEnd().getPathElement();
      // Violations that end at a return statement use a return-specific point message. All others
      // use the default.
      if (pathElement instanceof IReturnStatement) {
        return com.ellelia.flowanalysis.common.language.models.security.Messages.TAINTED_DATA_RETURN_STATEMENT_CAUSE_POINT;
      }
      return super.getPointMessage(violation);
    }
  }

  protected boolean shouldReportOnArrayAllocation() {
    // Returns false here, so array-allocation checks in postSimulation stay off unless overridden.
    return false;
  }

  public boolean isDangerousMethod(IModelMethod modelMethod) {
    return false;
  }

  @Override
  protected IPresentationProvider createOneElementViolationPresentationProvider(IViolation violation) {
    // Single-element violations get the tainted-data one-element provider.
    return new TaintedDataOneElementViolationPresentationProvider(violation);
  }

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    // All other violations use a two-pass provider built on transitions tracking, with the
    // return-statement point message override.
    return new TaintedDataTwoPassesPresentationProvider(violation);
  }
}
