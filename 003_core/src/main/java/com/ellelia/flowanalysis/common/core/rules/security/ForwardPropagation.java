/*
 * Forward-direction taint propagation: it uses a caller-supplied target region matcher and hands
 * dependency transitions to the collector without a visitor.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;

public class ForwardPropagation extends AbstractPropagation {

   protected ForwardPropagation(ITaintedDataListener taintedDataListener, IRegionMatcher targetRegionMatcher, ITypeMatcher taintedTypesMatcher, ITypeMatcher excludedTypesMatcher) {
      super(taintedDataListener, targetRegionMatcher, taintedTypesMatcher, excludedTypesMatcher);
   }

   @Override
   protected void propagate(AbstractDependency source, TrackedRegionsCollector targetsCollector, IValueTraverser lhsTraverser, RuleState ruleState) {
      // The two traversers come in the opposite order to BackwardPropagation, which passes
      // lhsTraverser first and ALL_VALUES_TRAVERSER second.
      targetsCollector.handleTransition(TrackedRegionsCollector.ALL_VALUES_TRAVERSER, lhsTraverser, source);
   }

   @Override
   protected final boolean reportTaintedTypeRegion() {
      // Returning false makes propagate(Region, Region, RuleState) report the target region, not
      // the source, when a tainted type is matched.
      return false;
   }
}
