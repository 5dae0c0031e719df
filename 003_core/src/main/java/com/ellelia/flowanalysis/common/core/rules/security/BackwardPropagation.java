package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.matchers.CompositeAndRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;

import java.util.Collection;

/**
 * Propagation of unsafe data in reverse.
 */
public class BackwardPropagation extends AbstractPropagation {

   /**
    * The target matcher is fixed here and cannot be supplied by the caller.
    */
   protected BackwardPropagation(ITaintedDataListener taintedDataListener, ITypeMatcher taintedTypesMatcher, ITypeMatcher excludedTypesMatcher) {
      super(
            taintedDataListener,
            // predefined matcher: allow non-null regions that are not of primitive boolean type
            new CompositeAndRegionMatcher(new IRegionMatcher[] {
               NonNullRegionMatcher.INSTANCE,
               // boolean has no taint and equals calls normally assign to boolean
               new IRegionMatcher() {
                  public boolean match(com.ellelia.flowanalysis.common.core.analyser.symbolic.Region region, com.ellelia.flowanalysis.common.core.analyser.ISimulationContext context) {
                     if (region instanceof ScalarRegion) {
                        ScalarRegion scalar = (ScalarRegion)region;
                        // Primitive boolean targets are rejected, so results of comparisons such
                        // as equals do not pick up taint.
                        return !scalar.getType().equals(scalar.getType().getLanguageDialect().getPrimitiveBoolean());
                     }
                     return true;
                  }}}),
            taintedTypesMatcher,
            excludedTypesMatcher);
   }

   /**
    * Propagates unsafe data from target region backwards to source region.
    */
   @Override
   public void propagate(Region source, Region target, RuleState ruleState) {
      // Check if the region is already in the default tracked set
      if (ruleState.getDefaultTrackedSet().contains(target)) {
         // Propagates only from a target already in the default tracked set, and reports only when
         // new data was actually copied.
         if (propagateForward(target, source, ruleState, ruleState.getDefaultTrackedSet())) {
            // Call super to report a tainted type (if any)
            super.propagate(target, source, ruleState);
         }
      }
   }

   /**
    * Propagates each transition of the dependency from its source to its target region.
    */
   @Override
   protected void propagate(AbstractDependency source, final TrackedRegionsCollector targetsCollector, IValueTraverser lhsTraverser, final RuleState ruleState) {
      targetsCollector.handleTransition(
         lhsTraverser,
         TrackedRegionsCollector.ALL_VALUES_TRAVERSER,
         source,
         new TrackedSet.ITransitionVisitor() {
            public void visit(Region source, Region target) {
               // Results are ignored; every transition of the dependency is attempted against the
               // default tracked set.
               propagateForward(source, target, ruleState, ruleState.getDefaultTrackedSet());
            }
         }
      );
   }

   @Override
   public void propagate(Collection<Region> sourceRegions, Collection<Region> targetRegions, RuleState ruleState, TrackedSet trackedSet, PropagationGuide guide) {
      // call with reversed regions to ensure that source and target are reversed in backward propagation
      super.propagate(targetRegions, sourceRegions, ruleState, trackedSet, guide);
   }

   @Override
   protected final boolean reportTaintedTypeRegion() {
      // Backward propagation reports the region where a tainted type originates.
      return true;
   }

}
