/*
 * Supplies both tainting fragments for index rules as one fragment class that differs only in
 * which affected values it walks: parameters and this for method entries, all affected values for
 * returns. Each walk ignores constants, and the method descriptor comes from the tainting-methods
 * matcher's associated object for the call.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.security.AbstractPropagation;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataFragments;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchingFragments;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataPropagationFragments;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.xtest.common.math.MutableBoolean;

/**
 * Tainting fragments for array indexes: the affected regions a tainting method reaches are reported
 * straight to the propagation listener, until it accepts one.
 */
public final class TaintedIndexMatchingFragments extends TaintedDataMatchingFragments {

  public TaintedIndexMatchingFragments(
      ITypeMatcher taintedTypesMatcher, 
      IRegionMatcher trackedRegionMatcher, 
      IMethodCallMatcher taintingMethodsMatcher,
      TaintedDataPropagationFragments propagationFragments, 
      AbstractMethodMatcher taintedParametersMatcher) 
  {
    super(taintedTypesMatcher, trackedRegionMatcher, taintingMethodsMatcher,
        propagationFragments, taintedParametersMatcher);
  }

  @Override
  protected TaintedDataFragments.ITaintedDataRuleFragment createParametersProcessingFragments() {
    // Walks parameters and this, recursively with subregions.
    return new TaintingMethodFragment(AffectedValuesWithSubregionsTraverser.getParametersThisRecursiveTraverser());
  }

  @Override
  protected TaintedDataFragments.ITaintedDataRuleFragment createReturnProcessingFragments() {
    // Walks all affected values recursively, including subregions.
    return new TaintingMethodFragment(AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser());
  }
  
  /**
   * Reads the outer _taintingMethodsMatcher, so it cannot be static.
   */
  private final class TaintingMethodFragment implements TaintedDataFragments.ITaintedDataRuleFragment {

    TaintingMethodFragment(AffectedValuesTraverser traverser) {
      super();
      _traverser = traverser;
    }

    @Override
    public boolean process(final MethodCallPathElement element, final SimulationBasedRuleEnforcer.RuleState ruleState,
        final TrackedSet trackedSet, final AbstractPropagation propagation) 
    {
      // A MutableBoolean lets the anonymous visitor record acceptance. After the first acceptance,
      // later regions are still visited but no longer reported.
      final MutableBoolean result = new MutableBoolean(false);
      final SimulationState simulationState = ruleState.getSimulationState();
      final IMethodCall call = element.getMethodCall();
      _traverser.visitAffectedValues(new ConstantIgnoringExpressionValueVisitor() {
            @Override
            public void visit(Region region) {
              if (!result.getValue()) {
                result.or(
                    propagation.getListener().taintedRegionFound(region, null, ruleState));
              }
            }
      }, element, ruleState.getSimulationContext(), true,
          (IMethodDescriptor) _taintingMethodsMatcher.getAssociatedObject(call, element.getTargetMethod(), simulationState));
      // Returns true when no region was accepted and false once the listener accepted one.
      return !result.getValue();
    }

    private final AffectedValuesTraverser _traverser;
    
  }

}
