/*
 * Finds where a resource is allocated during forward simulation and starts leak tracking for it. A
 * call that the open-resource matcher recognises selects a rule listener. With an open-resource
 * description it gets a cause detector; if forced analysis is also set, a method analyser first
 * runs through the callee and hands over to that detector. With only forced analysis set, an
 * in-method matcher looks for described allocating calls nested inside the callee. At a method
 * exit the cause detector computes the affected regions, filters them with filterRegions and
 * builds one state transition per remaining region, branching the state when there is more than
 * one. Each transition applies the return-value and parameter constraints, then tracks the region,
 * records its descriptor, calls onResourceOpened and switches to violation search.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.DummyStateTransition;
import com.ellelia.flowanalysis.common.core.rules.IStateTransition;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.RuleListenerActivation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.SuspiciousMethodMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.MultiAspectModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class OpenResourceMethodMatcher extends SuspiciousMethodMatcher {

    /**
     * Queried with the current simulation state each time a descriptor is needed: when choosing a
     * listener, for nested calls, and when building a cause detector.
     */
    private final IMethodCallMatcher<MultiAspectModelDescriptor> _openResourceMatcher;

    protected OpenResourceMethodMatcher(SimulationBasedRuleEnforcer.RuleState ruleState,
            IMethodCallMatcher<MultiAspectModelDescriptor> openResourceMatcher) {
        super(ruleState);
        _openResourceMatcher = openResourceMatcher;
    }

    /**
     * Returns null when the call has no descriptor, or when it has neither an open-resource
     * description nor the force-analysis property.
     */
    @Override
    protected final RuleListener getViolationCauseDetector(MethodEntering suspiciousMethod) {
        SimulationBasedRuleEnforcer.RuleState ruleState = getState();
        MultiAspectModelDescriptor descriptor = _openResourceMatcher.getAssociatedObject(suspiciousMethod.getMethodCall(),
                suspiciousMethod.getTargetMethod(), ruleState.getSimulationState());
        if (descriptor == null) {
            return null;
        }
        IMethodDescriptor methodDescriptor = descriptor.getMethodDescriptor(ModelAspectId.OPEN_RESOURCE_MODEL);
        boolean bForceAnalysis = descriptor.isPropertySet(ModelAspectId.FORCEANALYSIS_METHOD);
        if (methodDescriptor != null) { // Check description
            if (bForceAnalysis) {
                return new MethodAnalyser(ruleState, suspiciousMethod, descriptor);
            }
            return new ResourceAllocationCauseDetector(ruleState, suspiciousMethod, descriptor);
        }
        // Check implementation
        if (bForceAnalysis) {
            return new InMethodSuspiciousPointMatcher(ruleState);
        } else {
            return null;
        }
    }

    /**
     * The default keeps every index; for three regions it returns [0, 1, 2]. Each index that
     * remains produces its own state transition in isSuspiciousPoint, so an override controls
     * which regions get tracked.
     */
    protected List<Integer> filterRegions(Region[] aRegions) {
        List<Integer> result = new ArrayList<>();
        for(int index = 0 ; index < aRegions.length; index++) {
            result.add(index);
        }
        return result;
    }

    /**
     * Allows to perform operations after resource was allocated
     * @param methodCall Methodcall after which resource is allocated
     * @param descriptor Resource descriptor.
     * @param state Rule state.
     */
    protected abstract void onResourceOpened(IMethodCall methodCall, MultiAspectModelDescriptor descriptor,
            SimulationBasedRuleEnforcer.RuleState state);

    /**
     * Forward simulation to search for call of method and check if it leaks.
     */
    private final class MethodAnalyser extends ForwardViolationDetector {
        /**
         * Call stack depth at creation. Only scope ends and returns at this same depth start the
         * cause detector, so those in deeper nested calls are ignored.
         */
        private final int _callStackIndicator;
        private final MethodEntering _suspiciousMethod;
        private final MultiAspectModelDescriptor _descriptor;

        protected MethodAnalyser(SimulationBasedRuleEnforcer.RuleState ruleState, MethodEntering suspiciousMethod,
                MultiAspectModelDescriptor descriptor) {
            super(ruleState);
            _callStackIndicator = ruleState.getPath().getForwardContext().getCallStack().size();
            _suspiciousMethod = suspiciousMethod;
            _descriptor = descriptor;
        }

        @Override
        public Boolean shouldProcessMethodBody() {
            return Boolean.TRUE;
        }

        @Override
        public void preInitialization(IPathElement pathElement) {
            SimulationBasedRuleEnforcer.RuleState ruleState = getState();
            if (pathElement instanceof IScopeEnd || pathElement instanceof IReturnStatement) {
                // Scope ends and return statements at the analysed method's call stack level
                // start the search for the allocated resource.
                if (ruleState.getPath().getForwardContext().getCallStack().size() == _callStackIndicator) {
                    ruleState.activate(
                            new ResourceAllocationCauseDetector(ruleState, _suspiciousMethod, _descriptor));
                }
            }
        }

        @Override
        public boolean shouldProcessFurther() {
            return true;
        }
    }

    /**
     * Search for possible checkpoints, after check first found methods. In second iteration after
     * finding checkpoints, search for allocations in a nested method call.
     */
    private final class InMethodSuspiciousPointMatcher extends ForwardViolationDetector {
        /**
         * Field initialisers run after super(ruleState), so getState is usable here. Storing the
         * depth minus one makes shouldProcessFurther stop once the path leaves the inspected
         * method; for example, when created at depth 4 it keeps processing until the depth drops
         * to 3.
         */
        private final int _callStackIndicator = getCallStackSize() - 1;

        protected InMethodSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public Boolean shouldProcessMethodBody() {
            return Boolean.TRUE;
        }

        @Override
        public void preInitialization(IPathElement pathElement) {
            // Only nested calls with an open-resource description fork the path.
            if (pathElement instanceof MethodEntering) {
                MethodEntering enter = (MethodEntering) pathElement;
                MultiAspectModelDescriptor descriptor = _openResourceMatcher.getAssociatedObject(
                        enter.getMethodCall(),
                        enter.getTargetMethod(), getState().getSimulationState());
                if (descriptor != null && descriptor.getMethodDescriptor(
                        ModelAspectId.OPEN_RESOURCE_MODEL) != null) {
                    // One branch takes the dummy transition, while the other builds a cause
                    // detector for this nested call through CauseMethodDetectorActivation.
                    IStateTransition branchTransition = new CauseMethodDetectorActivation(enter);
                    getState().getStateTransitions()
                            .branch(getState(), new IStateTransition[]{DummyStateTransition.INSTANCE, branchTransition});
                }
            }
        }

        @Override
        public boolean shouldProcessFurther() {
            return getCallStackSize() != _callStackIndicator; // Stop when we get out of
            // checked method.
        }

        /**
         * Reached through CauseMethodDetectorActivation on the branched state; the descriptor is
         * looked up again using that state's simulation state.
         */
        public ResourceAllocationCauseDetector createCauseMethodDetector(MethodEntering methodEntering) {
            MultiAspectModelDescriptor descriptor = _openResourceMatcher.getAssociatedObject(
                    methodEntering.getMethodCall(),
                    methodEntering.getTargetMethod(), getState().getSimulationState());
            return new ResourceAllocationCauseDetector(getState(), methodEntering, descriptor);
        }

        private int getCallStackSize() {
            return getState().getPath().getForwardContext().getCallStack().size();
        }
    }

    private final static class CauseMethodDetectorActivation extends RuleListenerActivation {
        private static final long serialVersionUID = 1L;
        private final MethodEntering _methodEntering;

        CauseMethodDetectorActivation(MethodEntering methodEntering) {
            _methodEntering = methodEntering;
        }

        @Override
        protected RuleListener createRuleListener(SimulationBasedRuleEnforcer.RuleState hostRuleState) {
            // The host state's listener must still be the InMethodSuspiciousPointMatcher that
            // created the branch, or this cast fails.
            InMethodSuspiciousPointMatcher listener = (InMethodSuspiciousPointMatcher) hostRuleState.getRuleListener();
            return listener.createCauseMethodDetector(_methodEntering);
        }

    }

    /**
     * Search for resource allocation in suspicious point. 
     */
    private final class ResourceAllocationCauseDetector extends SuspiciousMethodMatcher.SuspiciousMethodQualifier {
        /**
         * ResourceMatcherStateTransition reads this field directly through the listener.
         */
        private final MultiAspectModelDescriptor _descriptor;

        protected ResourceAllocationCauseDetector(SimulationBasedRuleEnforcer.RuleState ruleState,
                MethodEntering suspiciousMethod, MultiAspectModelDescriptor descriptor) {
            super(ruleState, suspiciousMethod);
            _descriptor = descriptor;
        }

        @Override
        public void postSimulation(IPathElement pathElement) {
            suspiciousPointFound(pathElement);
        }

        @Override
        public boolean isSuspiciousPoint(MethodExit suspiciousPointCandidate) {
            // Exits by exception are not treated as allocation points, so no resource is tracked
            // on those paths.
            if (UPathElement.isThrowingException(suspiciousPointCandidate)) {
                return false;
            }
            IMethodCall methodCall = suspiciousPointCandidate.getMethodCall();
            // These are the regions that the open-resource description marks as affected by this
            // call.
            Region[] resources = UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegionsArray(
                    methodCall, _descriptor.getMethodDescriptor(ModelAspectId.OPEN_RESOURCE_MODEL), getSimulationContext());
            List<Integer> indexes = filterRegions(resources);

            // If nothing remains after filtering, this exit is not a suspicious point.
            if (indexes.size() == 0) {
                return false;
            }
            IStateTransition[] transitions = new IStateTransition[indexes.size()];
            IMethodCall suspiciousMethodCall = getSuspiciousMethodEntering().getMethodCall();
            // Each transition stores an index rather than a region and recomputes the region array
            // when applied, so it relies on the traverser returning regions in the same order.
            for (int i = 0; i < transitions.length; i++) {
                transitions[i] = new ResourceMatcherStateTransition(methodCall, suspiciousMethodCall,
                        indexes.get(i));
            }
            SimulationBasedRuleEnforcer.RuleState state = getState();
            // A single region is applied in place, while several regions fork the state so each
            // branch tracks one; for example, indexes [0, 1] give two branches.
            if (transitions.length == 1) {
                transitions[0].apply(state);
            } else {
                state.getStateTransitions().branch(state, transitions);
            }
            return true;
        }

        /**
         * Bridges to the enclosing matcher's abstract hook, because the state transition holds
         * only this listener.
         */
        protected void onResourceOpened(IMethodCall methodCall, MultiAspectModelDescriptor descriptor,
                SimulationBasedRuleEnforcer.RuleState ruleState) {
            OpenResourceMethodMatcher.this.onResourceOpened(methodCall, descriptor, ruleState);
        }

        /**
         * Once another listener has replaced this one in the rule state, removal is forwarded to
         * that listener, and any violation it reports is copied into this listener's result.
         */
        @Override
        public void regionRemoval(Region affectedRegion) {
            SimulationBasedRuleEnforcer.RuleState ruleState = getState();
            RuleListener delegate = ruleState.getRuleListener();
            if (delegate != this) {
                delegate.regionRemoval(affectedRegion);
                IViolation violation = delegate.getViolationCheckResult().getViolation();
                if (violation != null) {
                    getViolationCheckResult().setViolation((Violation) violation);
                }
            } else {
                super.regionRemoval(affectedRegion);
            }
        }

        /**
         * Delegates the same way as regionRemoval.
         */
        @Override
        public boolean canBeRemoved(Region region) {
            SimulationBasedRuleEnforcer.RuleState ruleState = getState();
            RuleListener delegate = ruleState.getRuleListener();
            if (delegate != this) {
                return delegate.canBeRemoved(region);
            } else {
                return super.canBeRemoved(region);
            }
        }

        /**
         * Delegates the same way as regionRemoval.
         */
        @Override
        public TrackedSet getPresentationTrackedSet() {
            SimulationBasedRuleEnforcer.RuleState ruleState = getState();
            RuleListener delegate = ruleState.getRuleListener();
            if (delegate != this) {
                return delegate.getPresentationTrackedSet();
            } else {
                return super.getPresentationTrackedSet();

            }
        }

        @Override
        public Boolean shouldProcessMethodBody() {
            return Boolean.FALSE;
        }
    }

    /**
     * Holds only the exit call, the suspicious call and a region index; everything else is read
     * from the state it is applied to. That state must be a ResourceLeaksRuleState whose listener
     * is a ResourceAllocationCauseDetector.
     */
    private final static class ResourceMatcherStateTransition implements IStateTransition {

        private static final long serialVersionUID = 4903773201566774261L;

        private final IMethodCall _methodCall;
        private final IMethodCall _suspiciousMethodCall;
        private final int _affectedRegionIndex;

        ResourceMatcherStateTransition(IMethodCall methodCall, IMethodCall suspiciousMethodCall,
                int affectedRegionIndex) {
            _methodCall = methodCall;
            _suspiciousMethodCall = suspiciousMethodCall;
            _affectedRegionIndex = affectedRegionIndex;
        }

        @Override
        public void apply(SimulationBasedRuleEnforcer.RuleState ruleState) {
            ResourceLeaksRuleEnforcer.ResourceLeaksRuleState myRuleState = (ResourceLeaksRuleEnforcer.ResourceLeaksRuleState) ruleState;
            ResourceAllocationCauseDetector listener = (ResourceAllocationCauseDetector)myRuleState.getRuleListener();
            MultiAspectModelDescriptor descriptor = listener._descriptor;
            ResourceMethodDescriptor openResourceDescriptor = (ResourceMethodDescriptor) descriptor.getMethodDescriptor(
                    ModelAspectId.OPEN_RESOURCE_MODEL);
            Region resource = UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegionsArray(_methodCall, openResourceDescriptor,
                    myRuleState.getSimulationContext())[_affectedRegionIndex];
            // The variable that receives the call's result, if any.
            ILValue definedVariable = _methodCall.getDefinedVariable();
            Region returnValueRegion;
            if (definedVariable != null) {
                returnValueRegion = USimulationState.getRegion(ruleState.getSimulationContext(), definedVariable);
            } else {
                returnValueRegion = null;
            }
            IModelGeneralType returnGeneralType = _methodCall.getTargetMethod().getReturnGeneralType();

            if (returnValueRegion != null) {
                if (openResourceDescriptor.isReturnRefToResource()) { // the return value refers to the resource
                    myRuleState.getSimulationState()
                            .setValue(returnValueRegion,
                                    myRuleState.getSimulationState().createReference(resource));
                }
                ILValueConstraint returnValueConstraint = openResourceDescriptor.getReturnValueConstraint();
                // Without a constraint, the transition continues only if the resource region can
                // still be non-null; otherwise it stops without tracking anything.
                if (returnValueConstraint == null) {
                    if (!NonNullRegionMatcher.INSTANCE.match(resource, ruleState.getSimulationContext())) {
                        return;
                    }
                } else {
                  // The return region is constrained first. The resource is then checked for
                  // non-null only when it is a different region from the return region.
                  ULValueConstraint.applyRegionConstraint(myRuleState, returnValueRegion, returnValueConstraint);
                  if (!returnValueRegion.equals(resource) && !NonNullRegionMatcher.INSTANCE.match(resource,
                      ruleState.getSimulationContext())) {
                    return;
                  }
                }
            } else if (returnGeneralType != null && !returnGeneralType.isVoid()) {
                StringBuilder strBuilder = new StringBuilder(_methodCall.getTargetMethod().getName());
                strBuilder.append(
                    "(...): The method description in parameterization contradicts it's declaration: the declared method is expected to have a return type, but it does not.");
                Logger.INSTANCE.warn(strBuilder.toString());
            }

            // Stops without tracking if a parameter constraint leaves the resource unable to be
            // non-null.
            if (!setParametersConstraint(myRuleState, openResourceDescriptor, resource)) {
              return;
            }

            // Registration happens only if addTracked accepts the region; otherwise the
            // descriptor, the hook and violation search are left untouched.
            if (ruleState.getRuleListener().addTracked(resource)) {
              // Custom descriptors of methods not returning a pointer or reference are registered differently
              if (openResourceDescriptor.isCustom() && !UModelGeneralType.isPointerOrByRef(
                  _methodCall.getTargetMethod().getReturnGeneralType())) {
                myRuleState.setResourceOpenDescriptor(openResourceDescriptor, false);
              } else {
                myRuleState.setResourceOpenDescriptor(openResourceDescriptor);
              }
              // The hook receives the suspicious call, not the call whose exit produced the
              // region.
              listener.onResourceOpened(_suspiciousMethodCall, descriptor, myRuleState);
              myRuleState.activateViolationSearch();
            }
        }

  /*
   * Applies the parameter constraints; returns false if the resource can no longer be non-null.
   */
    private boolean setParametersConstraint(ResourceLeaksRuleEnforcer.ResourceLeaksRuleState ruleState,
        ResourceMethodDescriptor descriptor, Region resourceRegion) {

      // Constraints are matched to arguments by position; arguments that are not lvalues, or that
      // have no region, are skipped.
      ISimpleExpression[] parameters = _methodCall.getParameters();

      for (int paramIndex = 0; paramIndex < parameters.length; paramIndex++) {
        ILValueConstraint constraint = descriptor.getParameterConstraint(paramIndex);
        if (constraint != null && parameters[paramIndex] instanceof ILValue) {
          Region region = USimulationState.getRegion(ruleState.getSimulationContext(),
              (ILValue) parameters[paramIndex]);
          if (region != null) {
            // An argument that holds a reference has the constraint applied to the region it
            // refers to rather than to its own region.
            Region refTarget = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), region);
            if (refTarget != null) {
              region = refTarget;
            }
            ULValueConstraint.applyRegionConstraint(ruleState, region, constraint);
            // A constraint placed on the resource region itself is accepted as it is. A constraint
            // on any other region ends the transition if it leaves the resource unable to be
            // non-null.
            if (!region.equals(resourceRegion)
                && !NonNullRegionMatcher.INSTANCE.match(resourceRegion, ruleState.getSimulationContext())) {
              return false;
            }
          }
        }
      }

      return true;
    }

    @Override
        public void simulationStateUnshared(SimulationBasedRuleEnforcer.RuleState ruleState) {

        }
    }
}
