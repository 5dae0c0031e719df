/*
 * Checks calls to methods that the dangerous-methods matcher recognises, and return statements,
 * for tracked regions reaching them, and reports each hit as a violation on the rule listener. For
 * a matched call it first pushes tracked state forward into the callee's parameter and this
 * regions. It then works out the affected regions, optionally narrows them to a caller-supplied
 * set, and tests the target object and each parameter in turn, stopping at the first violation.
 * _insideMethod decides whether regions come from the callee's call-stack frame or from the
 * caller's argument expressions. SecurityViolationTransition keeps enough of the call or return to
 * rebuild the cause region later.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.leaks.UResourceLeaks;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;

import java.util.ArrayList;
import java.util.Collection;

class DangerousMethodFragment implements TaintedDataFragments.ITaintedDataRuleFragment {

  /**
   * Supplies the propagation descriptors used to carry tracked state into the callee before the
   * sink check.
   */
  private final TaintedDataPropagationFragments _propagationFragments;

  private final IRuleEnforcer _enforcer;
  /**
   * Its associated object for a call is the sink's TaintedDataMethodDescriptor, or null when the
   * call is not a sink.
   */
  private final IMethodCallMatcher _dangerousMethodsMatcher;
  /**
   * Built once in the constructor from the excluded-types matcher; isTainted requires a region to
   * pass it as well as being tracked.
   */
  private final IRegionMatcher _excludedRegionsMatcher;
  /**
   * When true, regions are read from the callee frame on top of the call stack; when false, from
   * the call's target and argument expressions.
   */
  private final boolean _insideMethod;

  DangerousMethodFragment(IRuleEnforcer enforcer,
                          IMethodCallMatcher dangerousMethodsMatcher,
                          ITypeMatcher excludedTypesMatcher,
                          boolean insideMethod,
                          TaintedDataPropagationFragments propagationFragments) {
    _enforcer = enforcer;
    _dangerousMethodsMatcher = dangerousMethodsMatcher;
    _excludedRegionsMatcher = new ExcludedTypesRegionMatcher(excludedTypesMatcher, false);
    _insideMethod = insideMethod;
    _propagationFragments = propagationFragments;
  }

  @Override
  public boolean process(MethodCallPathElement methodCallElement,
                         RuleState ruleState,
                         TrackedSet trackedSet,
                         Propagation propagation) {
    // A null preAffected means the affected regions are not narrowed.
    return process(methodCallElement, ruleState, trackedSet, propagation, null);
  }

  public boolean process(MethodCallPathElement methodCallElement,
                         RuleState ruleState,
                         TrackedSet trackedSet,
                         Propagation propagation,
                         Collection<Region> preAffected) {
    IMethodCall methodCall = methodCallElement.getMethodCall();
    // The cast assumes this matcher only ever associates TaintedDataMethodDescriptor objects; any
    // other type would throw ClassCastException here.
    TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor) _dangerousMethodsMatcher.getAssociatedObject(
                                                                       methodCall,
                                                                       methodCallElement.getTargetMethod(),
                                                                       ruleState.getSimulationState());
    // Calls that are not sinks are passed over; every path through this method returns true, so
    // the result never stops processing.
    if (descriptor == null) {
      return true;
    }

    // propagate tainted state to callee
    IMethodDescriptor methodDescriptor = new MethodDescriptor(
                                             UValue.getLValueParametersMask(methodCall),
                                             false,
                                             methodCall.getTargetObject() instanceof ILValue);
    // Only the first descriptor returned by getPropagationDescriptors is used, for the parameter
    // side of the call.
    IMethodDescriptor parametersDescriptor = _propagationFragments.getPropagationDescriptors(methodCall, methodDescriptor).getFirst();
    Collection<Region> result = UResourceLeaks.PARAMETERS_THIS_RESOURCES_TRAVERSER.getAffectedRegionsInsideOfMethod(methodCall,
                                                                                                                   parametersDescriptor,
                                                                                                                   ruleState.getSimulationContext());
    
    // Tracked state reachable from the callee's parameter and this regions is forwarded before the
    // violation check, so the check below sees it.
    trackedSet.visitReachableTransitions(result,
                                         new TaintedDataPropagationFragments.ForwardPropagatingVisitor(propagation, ruleState, trackedSet),
                                         ruleState.getSimulationState(), false);

    Collection<Region> affected = getAffectedRegions(ruleState, methodCall, descriptor);
    // With preAffected given, only regions present in both collections stay candidates.
    affected = filterAffectedRegions(affected, preAffected);

    int parametersCount = methodCallElement.getMethodCall().getParameters().length;
    // Index -1 stands for the target object, then 0 to parametersCount-1 for the arguments; for a
    // call with two arguments the order is -1, 0, 1, and the first tainted one ends the loop, so
    // one call reports at most one violation.
    for (int i = -1; i < parametersCount; i++) {
      if (checkViolation(affected, ruleState, descriptor, i, trackedSet, methodCall)) {
        return true;
      }
    }
    return true;
  }

  /**
   * Only a returned lvalue has a region to test; other returned values produce no check.
   */
  public void process(IReturnStatement returnStatement,
                      RuleState ruleState,
                      TrackedSet trackedSet,
                      Propagation propagation,
                      Collection<Region> preAffected) {
    Region affectedRegion = getRegion(ruleState.getSimulationContext(), returnStatement);
    if (affectedRegion == null) {
      return;
    }
    checkViolation(affectedRegion, ruleState, trackedSet, returnStatement);
  }

  /**
   * A null preAffected returns affected unchanged; otherwise the result keeps affected's order,
   * and an empty preAffected gives an empty list and so no violation.
   */
  private Collection<Region> filterAffectedRegions(Collection<Region> affected, Collection<Region> preAffected) {
    if (preAffected != null) {
      ArrayList<Region> filteredAffected = new ArrayList<Region>(affected.size());
      for (Region affectedRegion : affected) {
        if (preAffected.contains(affectedRegion)) {
          filteredAffected.add(affectedRegion);
        }
      }
      affected = filteredAffected;
    }
    return affected;
  }

  /**
   * Protected so a subclass can choose affected regions differently; the _insideMethod flag picks
   * the callee-side or caller-side traversal.
   */
  protected Collection<Region> getAffectedRegions(RuleState ruleState,
                                                  IMethodCall methodCall,
                                                  IMethodDescriptor descriptor) {
    if (_insideMethod) {
      return AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegionsInsideOfMethod(methodCall,
                                                                        descriptor,
                                                                        ruleState.getSimulationContext());
    }
    return AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions(methodCall,
                                                        descriptor,
                                                        ruleState.getSimulationContext());
  }

  /**
   * A region counts as tainted only if it is non-null, flagged as affected, its current value is
   * not a NullReference, and either it or, for a scalar of unmodifiable type, its reference target
   * is tracked.
   */
  private boolean isTaintedRegion(Region region, boolean bIsAffected, RuleState state, TrackedSet trackedSet) {
    ISimulationContext context = state.getSimulationContext();
    Value value = USimulationStateReading.getRegionValue(context.getSimulationState(), region);
    return (region != null)
           && bIsAffected
           && !(value instanceof NullReference)
           && (this.isTainted(trackedSet, context, region) || this.isTargetTainted(trackedSet, context, region));
  }

  /**
   * Return-statement variant: there is no affected set here, so the region is always treated as
   * affected, and the message is the fixed HTTP response one.
   */
  private boolean checkViolation(Region region,
                                 RuleState state,
                                 TrackedSet trackedSet,
                                 IReturnStatement returnStatement) {
    if (isTaintedRegion(region, true, state, trackedSet)) {
      state.getRuleListener().violateAndContinue(
                                 new SecurityViolationTransition(
                                         state,
                                         _enforcer,
                                         Messages.JavaTaintedDataRule_HTTP_RESPONSE_METHOD,
                                         returnStatement));
      return true;
    }

    return false;
  }

  /**
   * The candidate region must also be in the affected collection, so a tracked argument the sink
   * descriptor does not cover is not reported.
   */
  private boolean checkViolation(Collection<Region> affected,
                                 RuleState state,
                                 TaintedDataMethodDescriptor descriptor,
                                 int parameterNumber,
                                 TrackedSet trackedSet,
                                 IMethodCall methodCall) {
    ISimulationContext context = state.getSimulationContext();
    Region region = getRegion(parameterNumber, context, methodCall, _insideMethod);
    if (isTaintedRegion(region, affected.contains(region), state, trackedSet)) {
      // The rule's legacy-message setting picks which form of the sink descriptor's message is
      // shown.
      boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(
          state.getEnforcer().getDescriptor().getRuleDescription().getRuleId());
      state.getRuleListener().violateAndContinue(
                                 new SecurityViolationTransition(
                                         state,
                                         _enforcer,
                                         descriptor.getMessage(bLegacyMessage),
                                         parameterNumber,
                                         _insideMethod,
                                         methodCall));
      return true;
    }

    return false;
  }

  /**
   * Only a ScalarRegion whose type UPathElement reports as unmodifiable is followed to its
   * reference target; every other region returns false.
   */
  private boolean isTargetTainted(TrackedSet trackedSet,
                                  ISimulationContext context,
                                  Region region) {
    if (region instanceof ScalarRegion && UPathElement.isUnmodifiable(((ScalarRegion)region).getType())) {
      Region target = USimulationStateReading.getReferenceTarget(context.getSimulationState(), region);
      return ((target != null) && isTainted(trackedSet, context, target));
    } else {
      return false;
    }
  }

  /**
   * Being tracked is not enough; the region must also pass the excluded-regions matcher.
   */
  private boolean isTainted(TrackedSet trackedSet, ISimulationContext context, Region region) {
    return trackedSet.contains(region) && _excludedRegionsMatcher.match(region, context);
  }

  /**
   * Returns null when the returned value is not an ILValue, which the callers treat as nothing to
   * check.
   */
  private static Region getRegion(ISimulationContext context,
                                  final IReturnStatement returnStatement) {
    ISimpleExpression simpleExpression = returnStatement.getReturnedValue();
    if (!(simpleExpression instanceof ILValue)) {
      return null;
    }
    Region region = USimulationStateReading.getRegion(context.getSimulationState(),
                                                      (ILValue)simpleExpression);
    return region;
  }

  /**
   * Static so the violation transition can rebuild the same region later from what it stored;
   * parameterNumber -1 selects the target object.
   */
  private static Region getRegion(int parameterNumber,
                                  ISimulationContext context,
                                  final IMethodCall methodCall,
                                  boolean insideMethod) {
    PathSimulationState simulationState = context.getSimulationState();
    if (insideMethod) {
      // The top of the call stack holds the callee's variables, whose actual parameter array is
      // indexed directly by parameterNumber.
      IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
      return (parameterNumber == -1)
              ? variables.getTargetObjectRegion()
              : variables.getActualParameterRegions()[parameterNumber];
    }

    // Outside a method, -1 reads the call's target object expression.
    ISimpleExpression ex = (parameterNumber == -1)
                           ? methodCall.getTargetObject()
                           : methodCall.getParameters()[parameterNumber];
    // A non-lvalue argument has no region, and the null returned makes isTaintedRegion false.
    if (ex instanceof ILValue) {
      return USimulationState.getRegion(context, (ILValue)ex);
    }
    return null;
  }

  /**
   * Records the message plus the element, parameter index and inside-method flag, so the cause
   * region can be recomputed when the violation is applied.
   */
  private final static class SecurityViolationTransition extends RuleListener.ViolationTransition {

    private static final long serialVersionUID = 1L;

    private final String _sMessage;
    private final boolean _insideMethod;
    private final int _parameterNumber;
    private final IControlFlowElement _element;

    /**
     * Used for return statements: index -1 and a false inside-method flag, with an
     * IReturnStatement as the element.
     */
    SecurityViolationTransition(
            RuleState ruleState,
            IRuleEnforcer enforcer,
            String sMessage,
            IControlFlowElement element) {
      this(ruleState, enforcer, sMessage, -1, false, element);
    }

    SecurityViolationTransition(
            RuleState ruleState,
            IRuleEnforcer enforcer,
            String sMessage,
            int parameterNumber,
            boolean insideMethod,
            IControlFlowElement element) {
      super(ruleState, enforcer);
      _sMessage = sMessage;
      _parameterNumber = parameterNumber;
      _insideMethod = insideMethod;
      _element = element;
    }

    @Override
    public void apply(RuleState ruleState) {
      // The base transition is applied before the point message is set on the rule state.
      super.apply(ruleState);
      ruleState.setViolationPointMessage(_sMessage);
    }

    @Override
    protected Region getCauseRegion(RuleState ruleState) {
      Region region = (_element instanceof IMethodCall)
                      ? getRegion(_parameterNumber, ruleState.getSimulationContext(), (IMethodCall)_element, _insideMethod)
                      : getRegion(ruleState.getSimulationContext(), (IReturnStatement)_element);
      TrackedSet trackedSet = ruleState.getDefaultTrackedSet();
      if (!trackedSet.contains(region)) {
        Region target = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), region);
        if (target != null) {
          if (trackedSet.contains(target)) {
            trackedSet.copyForward(target, region);
            return target;
          }
        }
      }

      return region;
    }
  }
}
