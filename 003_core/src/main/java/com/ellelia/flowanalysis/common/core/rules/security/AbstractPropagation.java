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
 * Propagation of unsafe data.
 */
public abstract class AbstractPropagation {
   /**
    * The private constructor keeps the two constants below as the only instances, so callers can
    * compare guides by identity.
    */
   public abstract static class PropagationGuide {
      private PropagationGuide() {}
      /**
       * True if the propagation is guided by modeling, false when the heuristic was used.
       */
      public abstract boolean isModeled();
   }

   public static final PropagationGuide MODELED_PROPAGATION = new PropagationGuide() {
         @Override
         public boolean isModeled() {
            return true;
         }
      };

   public static final PropagationGuide NON_MODELED_PROPAGATION = new PropagationGuide() {
         @Override
         public boolean isModeled() {
            return false;
         }
      };

   /**
    * Only targets accepted by this matcher ever receive tracked data in propagateForwardSimple.
    */
   private final IRegionMatcher _targetRegionMatcher;

   /**
    * Object which filters types on which propagation should stop and be reported
    */
   private final ITypeMatcher _taintedTypesMatcher;

   /**
    * Matches source and target regions, propagation is allowed when match() returns <code>true</code> for both.
    */
   private final IRegionMatcher _excludedRegionsMatcher;

   private final ITaintedDataListener _taintedDataListener;

   /**
    * Creates propagation for unsafe data.
    * @param taintedDataListener listener which will be called when dangerous data is found
    * @param targetRegionMatcher allowed target region
    * @param taintedTypesMatcher types which, when found, should be reported to listener. Propagation should
    * continue in no types matcher is used.
    * @param excludedTypesMatcher types which should be excluded from propagation.
    */
   protected AbstractPropagation(ITaintedDataListener taintedDataListener, IRegionMatcher targetRegionMatcher, ITypeMatcher taintedTypesMatcher, ITypeMatcher excludedTypesMatcher) {
      _taintedDataListener = taintedDataListener;
      _targetRegionMatcher = targetRegionMatcher;
      _taintedTypesMatcher = taintedTypesMatcher;
      // Built from the excluded types; outside loops both source and target must match it for
      // propagation to go ahead.
      _excludedRegionsMatcher = new ExcludedTypesRegionMatcher(excludedTypesMatcher, false);
   }

   /**
    * Returns listener of tainted data found during the propagation. 
    * @return listener of tainted data in propagation
    */
   public final ITaintedDataListener getListener() {
      return _taintedDataListener;
   }

   /**
    * Propagates unsafe data from source region to target region
    * @param source
    * @param target
    * @param ruleState
    */
   public void propagate(Region source, Region target, RuleState ruleState) {
      // Only scalar-to-scalar pairs carry a type to check; any other pair is ignored here.
      if (source instanceof ScalarRegion && target instanceof ScalarRegion) {
         IModelGeneralType benignTypeCandidate = ((ScalarRegion)target).getType();
         // If we have to continue propagation more based on type 'benignTypeCandidate' (not one that we are searching for) then report target, otherwise - report source
         Region taintedRegion = reportTaintedTypeRegion() ? source : target;
         IModelGeneralType taintedTypeCandidate = ((ScalarRegion)source).getType();
         checkPropagationFromTaintedType(taintedTypeCandidate, benignTypeCandidate, taintedRegion, ruleState);
      }
   }

   /**
    * Propagates unsafe type from tainted value to region.
    * @param source value from which to propagate
    * @param target region which should be marked unsafe
    * @param ruleState current state
    */
   public final void propagate(Value source, Region target, RuleState ruleState) {
      if (source instanceof ITyped && target instanceof ScalarRegion) {
         checkPropagationFromTaintedType(((ITyped)source).getType(), ((ScalarRegion)target).getType(), target, ruleState);
      }
   }

   /**
    * Propagates unsafe data mark unsafe target region
    * @param source dependency from which to propagate taint
    * @param target region which should be marked unsafe
    * @param ruleState
    */
   public final void propagate(AbstractDependency source, Region target, RuleState ruleState) {
      // Equality and inequality formulas skip regular propagation and go to the branch below.
      if (shouldUseRegularPropagation(source)) {
         TrackedRegionsCollector collector = new TrackedRegionsCollector(ruleState, target);
         propagate(source, collector, new TrackedRegionsCollector.FactLhsTraverser(), ruleState);
      } else if (source instanceof BinaryExpressionFact && (ruleState.getPath().getSimulationContext().getLoopFlags() & UCfeFlags.LOOP_CONDITION) != 0) {
         // (in)equality comparisons propagate only when loop flag 0x20 is set
         TrackedRegionsCollector collector = new TrackedRegionsCollector(ruleState, target);
         // Subclasses may choose to traverse all values of a loop condition instead of only the
         // left-hand side.
         IValueTraverser lhsTraverser = shouldPropagateOnLoopCondition(ruleState)
            ? TrackedRegionsCollector.ALL_VALUES_TRAVERSER
            : new TrackedRegionsCollector.FactLhsTraverser();
         propagate(source, collector, lhsTraverser, ruleState);
      }
   }

   /**
    * Propagates unsafe data from <code>sourceRegions</code> to <code>targetRegions</code>
    * @param sourceRegions regions from which to propagate
    * @param targetRegions regions which should be marked unsafe
    * @param ruleState
    * @param trackedSet
    * @param guide
    */
   public void propagate(Collection<Region> sourceRegions, Collection<Region> targetRegions, RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide) {
      // Each source is first mapped to its tracked modifiable region; sources with no such region
      // are skipped.
      for (Region region : sourceRegions) {
         region = UTracked.getTrackedModifiableRegion(ruleState, trackedSet, ruleState.getSimulationContext(), region);
         if (null != region) {
            // Stops at the first source that propagates, so later sources are never copied even if
            // they would also reach a target.
            if (propagateForward(region, targetRegions, ruleState, trackedSet, guide)) {
               // return if we reported at least once, no need to report more of the same
               break;
            }
         }
      }
   }

   /**
    * Propagates only if the source region is unsafe.
    * @param source
    * @param target
    * @param ruleState
    * @param trackedSet
    * @param guide
    * @return
    */
   public boolean propagateForward(Region source, Region target, RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide) {
      // The guide is accepted but not used here; subclasses may override to take it into account.
      return propagateForward(source, target, ruleState, trackedSet);
   }

   /**
    * Propagates the unsafe data of the dependency to the collected target regions.
    * @param source
    * @param targetsCollector
    * @param lhsTraverser
    * @param ruleState
    */
   protected abstract void propagate(AbstractDependency source, TrackedRegionsCollector targetsCollector, IValueTraverser lhsTraverser, RuleState ruleState);

   /**
    * Returns whether to report the currently examined type or not if it is one of the tainted types.
    * E.g. in case of propagation backwards, we want to report it, but in case of forward propagation - we don't want to report and just propagate.
    * @return whether to report tainted types or not
    */
   protected abstract boolean reportTaintedTypeRegion();

   /**
    * Propagates (if allowed) unsafe data starting in <code>source</code> region to all <code>targetRegions</code>.
    * @param source
    * @param targetRegions
    * @param ruleState
    * @param trackedSet
    * @param guide
    */
   protected final boolean propagateForward(Region source, Collection<Region> targetRegions, RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide) {
      boolean result = false;
      // Uses a non-short-circuit OR so every target is visited even after one has already returned
      // true.
      for (Region element : targetRegions) {
         result |= propagateForward(source, element, ruleState, trackedSet, guide);
      }
      return result;
   }

   /**
    * Enforces the unsafe data policy for the <code>ruleState</code>'s path, if a tracked region
    * is passed into <code>source</code>, it should also be added to <code>trackedSet</code>.
    * @param source
    * @param target
    * @param ruleState
    * @param trackedSet
    * @return
    */
   protected final boolean propagateForward(Region source, Region target, RuleState ruleState, TrackedSet trackedSet) {

      // Inside a loop, a write to an array element is widened to the whole containing array,
      // because the element index may differ between iterations.
      if (UControlFlowElement.isInsideLoop(ruleState.getPath().getSimulationContext().getLoopFlags())) {
         AbstractSimulationState simulationState = ruleState.getSimulationState();
         for (SubRegionBinding targetBinding : simulationState.getSubRegionBindings(target)) {
            if (targetBinding instanceof ArrayElementBinding) {
               Set<SubRegionBinding> sourceBindings = simulationState.getSubRegionBindings(source);
               // Skips this binding only when the source has bindings and all of them are array
               // elements of the same containing array, i.e. a copy within one array.
               if (sourceBindings.size() != 0 &&
                   !sourceBindings.stream().anyMatch(sourceBinding -> !(sourceBinding instanceof ArrayElementBinding) || targetBinding.getContainingRegion() != sourceBinding.getContainingRegion())) {
                  continue;
               }
               // Returns on the first array-element binding that is not skipped; remaining
               // bindings are not examined.
               return propagateForward(source, targetBinding.getContainingRegion(), ruleState, trackedSet);
            }
         }
      }

      return propagateForwardSimple(source, target, ruleState, trackedSet);
   }

   public final boolean propagateForwardSimple(Region source, Region target, RuleState ruleState, TrackedSet trackedSet) {

      ISimulationContext context = ruleState.getSimulationContext();
      if (_targetRegionMatcher.match(target, context)) {
         // Inside a loop the excluded-types check is bypassed, so excluded types can still carry
         // taint across iterations.
         if (!UControlFlowElement.isInsideLoop(context.getLoopFlags())) {
            // outside a loop, both source and target must be accepted by the excluded regions matcher
            if (!_excludedRegionsMatcher.match(source, context) || !_excludedRegionsMatcher.match(target, context)) {
               return false;
            }
         }

         // if result of the forward copy is true, we have propagated some tainted type
         if (trackedSet.copyForward(source, target)) {
            checkForTaintedType(target, ruleState);
            return true;
         }
      }
      return false;
   }

   protected boolean shouldPropagateOnLoopCondition(RuleState ruleState) {
      return false;
   }

   protected TrackedRegionsCollector createTrackedRegionsCollector(RuleState ruleState, Region target) {
      return new TrackedRegionsCollector(ruleState, target);
   }

   /**
    * Any dependency that is not a Formula, or a Formula with an operator other than equality or
    * inequality, uses regular propagation.
    */
   private static boolean shouldUseRegularPropagation(AbstractDependency source) {
      if (!(source instanceof Formula)) {
         return true;
      }
      Operator op = ((Formula)source).getOperator();
      return !UOperator.isInequalityOperator(op) && !UOperator.isEqualityOperator(op);
   }

   private void checkPropagationFromTaintedType(IModelGeneralType taintedTypeCandidate, IModelGeneralType benignTypeCandidate, Region taintedRegion, RuleState ruleState) {
      // Reports only when the benign candidate, or its element type, is not itself matched as
      // tainted; otherwise propagation is expected to stop there.
      if (UTypeMatcher.getAssociatedObjectForTypeOrElement(_taintedTypesMatcher, benignTypeCandidate) == null) {
         // check for both tainted type and tainted element type since propagation might need to be stopped at the benignTypeCandidate checked previously (this will be the case when filter returns true for type but not element)
         checkForTaintedType(taintedTypeCandidate, ruleState, taintedRegion);
      }
   }

   private void checkForTaintedType(IModelGeneralType taintedTypeCandidate, RuleState ruleState, Region targetRegion) {
      // A null association means the type is not tainted and nothing is reported.
      String causeMessage = (String)UTypeMatcher.getAssociatedObjectForTypeOrElement(_taintedTypesMatcher, taintedTypeCandidate);
      checkForTaintedType(causeMessage, ruleState, targetRegion);
   }

   private void checkForTaintedType(Region regionOfTaintedTypeCandidate, RuleState ruleState) {
      // Looks up the association from the region's type, passing true as the extra flag.
      String causeMessage = (String)UTypeMatcher.getRegionTypeAssociatedObject(_taintedTypesMatcher, regionOfTaintedTypeCandidate, true);
      checkForTaintedType(causeMessage, ruleState, regionOfTaintedTypeCandidate);
   }

   /**
    * Central reporting point; the listener is notified only for a non-null cause message.
    */
   private void checkForTaintedType(String causeMessage, RuleState ruleState, Region targetRegion) {
      if (causeMessage != null) {
         getListener().taintedRegionFound(targetRegion, causeMessage, ruleState);
      }
   }
}
