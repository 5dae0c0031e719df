package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.UTypeMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;

import java.util.Collection;
import java.util.Set;

/**
 * Expands the tainted data set when a non-excluded copy is made from a tainted region.
 */
public class Propagation {
    
    /**
     * Decides which regions may receive taint. Only targets it matches are ever copied into the
     * tracked set.
     */
    private final IRegionMatcher _targetRegionMatcher;
    /**
     * Maps a type to a String type id. A non-null id means values of that type are tainted by
     * their type alone.
     */
    private final ITypeMatcher _taintedTypesMatcher;
    /**
     * Built from the excluded types. It is consulted only outside loops, in
     * propagateForwardSimple.
     */
    private final IRegionMatcher _excludedRegionsMatcher;

    private final ITaintedDataListener _taintedDataListener;

    /**
     * 
     * @param listener
     *            method that will be called upon augmenting a tainted set
     * @param targetMatcher
     *            matches regions that can be tainted as a result of a link
     * @param taintedTypesMatcher
     *            matcher for tainted types
     * @param excludedtypes
     *            items of the types and their subclasses matched by this matcher and their subitems will be excluded from propagation
     */
    public Propagation(ITaintedDataListener listener, IRegionMatcher targetMatcher,
            ITypeMatcher taintedTypesMatcher, ITypeMatcher excludedtypes) {
        _taintedDataListener = listener;
        _targetRegionMatcher = targetMatcher;
        _taintedTypesMatcher = taintedTypesMatcher;
        // The false flag makes the matcher check every region it is given, not only assignment
        // left-hand sides.
        _excludedRegionsMatcher = new ExcludedTypesRegionMatcher(excludedtypes, false /* don't check lhs only, check everything */);
    }

    /**
     * @return listener for propagation events
     */
    public final ITaintedDataListener getListener() {
        return _taintedDataListener;
    }


    /**
     * If sourceRegion and targetRegion are both ScalarRegions, and sourceRegion is tainted, makes targetRegion tainted too.
     * @param sourceRegion
     *            The region whose tainted status will be checked to find if targetRegion should be tainted.
     * @param targetRegion
     *            The region whose will be tainted if sourceRegion is tainted and both of them are scalars.
     * @param ruleState
     */
    public void propagate(Region sourceRegion, Region targetRegion, RuleState ruleState) {
        // Any other pair, such as one side being an aggregate region, is silently ignored by this
        // overload.
        if ((sourceRegion instanceof ScalarRegion) && (targetRegion instanceof ScalarRegion)) {
            IModelGeneralType targetRegionType = ((ScalarRegion) targetRegion).getType();
            IModelGeneralType sourceRegionType = ((ScalarRegion) sourceRegion).getType();
            checkPropagationFromTaintedType(sourceRegionType, targetRegionType,
                    targetRegion, ruleState);
        }

    }

    /**
     * If the type of sourceValue is tainted and targetRegion is a ScalarRegion without tainted type, let's mark the targetRegion as tainted.
     * @param sourceValue
     *            Value whose type will be checked
     * @param targetRegion
     *            If this Region is a ScalarRegion without tainted type and the type of the sourceValue is tainted, this will be marked as tainted.
     * @param ruleState
     *            The current Rule State
     */
    public final void propagate(Value sourceValue, Region targetRegion,
            RuleState ruleState) {
        // Untyped values never taint through this path, because there is no type to look up.
        if (sourceValue instanceof ITyped && targetRegion instanceof ScalarRegion) {
            checkPropagationFromTaintedType(((ITyped) sourceValue).getType(),
                    ((ScalarRegion) targetRegion).getType(), targetRegion, ruleState);
        }
    }


    /**
     * Propagates each of the source regions to the target region
     * @param sourceRegions
     *            read-only, will be traversed
     * @param targetRegions
     *            read-only, will be traversed
     * @param ruleState
     * @param trackedSet
     *            will be modified
     * @param guide
     *                    the context which signals whether you are propagating modeled or non-modeled methods
     */
    public void propagate(Collection<Region> sourceRegions,
            Collection<Region> targetRegions, RuleState ruleState,
            TrackedSet trackedSet, PropagationGuide guide) {

        // Sources are tried in order, and iteration stops at the first one that reaches any
        // target. Later sources are then never propagated, so the order of sourceRegions can
        // change the result.
        for (Region sourceRegion : sourceRegions) {
            // Maps each source to its tracked, modifiable counterpart. A null result means the
            // source is not tracked, and it is skipped.
            sourceRegion = UTracked.getTrackedModifiableRegion(ruleState, trackedSet, ruleState.getSimulationContext(), sourceRegion);
            if (sourceRegion != null) {
                if (propagateForward(sourceRegion, targetRegions, ruleState,
                        trackedSet, guide)) {
                    return; // done
                }
            }
        }
    }

    /**
     * Equality and inequality formulas are normally not propagated. The one exception is binary
     * expression facts while loop flag 0x20 is set.
     */
    public final void propagate(AbstractDependency factNotification, Region targetRegion, RuleState ruleState) {
        if (shouldUseRegularPropagation(factNotification)) {
            TrackedRegionsCollector targetsCollector = new TrackedRegionsCollector(ruleState,
                            targetRegion);
            // Targets are collected from the left-hand side of the fact. All values of the fact
            // act as sources.
            propagate(factNotification, targetsCollector, new TrackedRegionsCollector.FactLhsTraverser(), ruleState);
        } else if (factNotification instanceof BinaryExpressionFact
                && (ruleState.getPath().getSimulationContext().getLoopFlags() & UCfeFlags.LOOP_CONDITION) != 0L) {
            // binary expression facts still propagate when loop flag 0x20 is set
            TrackedRegionsCollector targetsCollector = new TrackedRegionsCollector(ruleState,
                    targetRegion);
            propagate(factNotification, targetsCollector, new TrackedRegionsCollector.FactLhsTraverser(), ruleState);
        }
    }

    /**
     * Non-Formula dependencies always propagate. Formulas propagate unless their operator is an
     * equality or inequality comparison, so a comparison result does not inherit taint from its
     * operands.
     */
    private static boolean shouldUseRegularPropagation(AbstractDependency factNotification) {
        if (!(factNotification instanceof Formula)) {
            return true;
        }

        Operator operator = ((Formula)factNotification).getOperator();
        return (!(UOperator.isInequalityOperator(operator)
                    || UOperator.isEqualityOperator(operator)));
    }

    protected void propagate(AbstractDependency factNotification,
            TrackedRegionsCollector targetsCollector, IValueTraverser lhsTraverser, RuleState ruleState) {
        targetsCollector.handleTransition(TrackedRegionsCollector.ALL_VALUES_TRAVERSER, lhsTraverser,
                factNotification);
    }

    /**
     * The target is reported only when its own type carries no tainted-type association. This
     * keeps a target that is already tainted by type from being reported a second time through the
     * source's type.
     */
    private void checkPropagationFromTaintedType(IModelGeneralType sourceRegionType, IModelGeneralType targetRegionType, Region targetRegion, RuleState ruleState) {
        Object targetTaintedTypes = UTypeMatcher.getAssociatedObjectForTypeOrElement(
                _taintedTypesMatcher, targetRegionType);
        if (targetTaintedTypes == null) {
            checkForTaintedType(sourceRegionType, ruleState, targetRegion);
        }
    }

    private void checkForTaintedType(IModelGeneralType regionType, RuleState ruleState, Region regionWithType) {
        // The cast assumes the tainted types matcher associates String ids with types. Any other
        // associated object type would throw ClassCastException here.
        String typeId = (String) UTypeMatcher.getAssociatedObjectForTypeOrElement(
                _taintedTypesMatcher, regionType);
        checkForTaintedType(typeId, ruleState, regionWithType);
    }

    private void checkForTaintedType(Region regionOfRegionType, RuleState ruleState) {
        // Looks up the type id from the region itself rather than from a type. The meaning of the
        // true flag is defined by UTypeMatcher.
        String typeId = (String) UTypeMatcher.getRegionTypeAssociatedObject(
                _taintedTypesMatcher, regionOfRegionType, true);
        checkForTaintedType(typeId, ruleState, regionOfRegionType);
    }

    private void checkForTaintedType(String typeId, RuleState ruleState, Region regionOfType) {
        // A null id means the type is not tainted, and the listener is not notified.
        if (typeId != null) {
            getListener().taintedRegionFound(regionOfType, typeId, ruleState);
        }
    }
    

    /**
     * Propagates from the given source region to the given list of target regions. 
     * @return True if it propagated successfully to any target, false if it failed.
     */    
    protected final boolean propagateForward(Region source, Collection<Region> targetRegions, RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide) {
        boolean result = false;
        // The |= operator does not short-circuit, so every target is attempted even after one
        // succeeds. The result is true if at least one target took the taint.
        for (Region target : targetRegions) {
            result |= propagateForward(source, target, ruleState, trackedSet, guide);
        }
        return result;
    }
    
    /**
     * Subclasses may override it to check additional conditions
     * for propagation. Default implementation, just calls {@link #propagateForward(Region, Region, RuleState, TrackedSet)}, not taking into account
     * propagation guide.
     * 
     * @param guide
     *                    the context which signals whether you are propagating modeled or non-modeled methods
     * @return true if propagated, false otherwise
     */
    public boolean propagateForward(Region source, Region target,
            RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide) {
        // The guide is ignored here. Overrides that use it must still delegate to a four-argument
        // propagateForward so that loop and array handling is kept.
        return propagateForward(source, target, ruleState, trackedSet);
    }
    

    /**
     * Propagates <code>source</code> to target region inside loop, applying dependencies for array element bindings.
     */
    protected final boolean propagateForward(Region source, Region target, RuleState ruleState, TrackedSet trackedSet) {
        // Inside a loop, a target that is an array element is widened to the whole containing
        // array. This is presumably because the element index can differ between iterations.
        if (UControlFlowElement.isInsideLoop(ruleState.getPath().getSimulationContext().getLoopFlags())) {
            AbstractSimulationState state = ruleState.getSimulationState();
            // Only the first ArrayElementBinding of the target that is not skipped decides the
            // redirect. The remaining bindings are not visited after the return.
            for (SubRegionBinding binding : state.getSubRegionBindings(target)) {
                if (binding instanceof ArrayElementBinding) {
                    // propagate, inside loop, to containing region unless source is already an element of that same array
                    Set<SubRegionBinding> sourceBindings = state.getSubRegionBindings(source);
                    // The binding is skipped when the source has bindings and every one of them is
                    // an element of this same array. Copying within one array then stays at
                    // element level instead of tainting the whole array. A source with no bindings
                    // is always redirected.
                    if (sourceBindings.size() != 0 &&
                            !sourceBindings.stream().anyMatch(b -> !(b instanceof ArrayElementBinding) || binding.getContainingRegion() != b.getContainingRegion())) {
                        continue;
                    }
                    // This recursion can redirect again if the containing region is itself an
                    // element of an enclosing array inside the loop.
                    return propagateForward(source, binding.getContainingRegion(), ruleState, trackedSet);
                }
            }
        }
        return propagateForwardSimple(source, target, ruleState, trackedSet);
    }

    /**
     * Propagates <code>source</code> to target region.
     */
    public final boolean propagateForwardSimple(Region source, Region target, RuleState ruleState, TrackedSet trackedSet) {
        ISimulationContext context = ruleState.getSimulationContext();
        // A target the matcher rejects is never tainted, whatever the state of the source.
        if (_targetRegionMatcher.match(target, context)) {
            if (!UControlFlowElement.isInsideLoop(context.getLoopFlags())) {
                // don't propagate excluded assignments outside loops
                if (!_excludedRegionsMatcher.match(source, context)
                    || !_excludedRegionsMatcher.match(target, context)) {
                    return false;
                }
            }
            // copyForward returns false when nothing changed in the tracked set. In that case no
            // listener event fires and false is returned.
            if (trackedSet.copyForward(source, target)){
                // Runs only after the copy succeeds, so the tainted-type check sees the target as
                // tracked.
                checkForTaintedType(target, ruleState);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Denotes how propagation should proceed. Used for specifying whether propagation from modeled
     * or from non-modeled method calls should be proceeded. 
     * Used in {@link Propagation#propagateForward(Region, Collection, RuleState, TrackedSet, PropagationGuide)}
     * and {@link Propagation#propagateForward(Region, Region, RuleState, TrackedSet, PropagationGuide)}.
     */
    public abstract static class PropagationGuide {
        /**
         * The private constructor limits instances to the anonymous subclasses declared in
         * Propagation. The MODELED_PROPAGATION and NON_MODELED_PROPAGATION constants are therefore
         * the only guides.
         */
        private PropagationGuide() {}
        
        /**
         * @return true if propagating modeled methods, false otherwise
         */
        public abstract boolean isModeled();
    }
    
    /**
     * Guide signalling propagation from modeled methods.
     */
    public static final PropagationGuide MODELED_PROPAGATION = new PropagationGuide() {

        @Override
        public boolean isModeled() {
            return true;
        }
                
    };
    
    /**
     * Guide signalling propagation from non-modeled methods.
     */
    public static final PropagationGuide NON_MODELED_PROPAGATION = new PropagationGuide() {

        @Override
        public boolean isModeled() {
            return false;
        }
                
    };
    
}
