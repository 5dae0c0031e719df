/*
 * Abstract matcher that, on entry to a method call, decides whether the call starts tracking an
 * iterator, a pointer, a reference to an element or a wrapped collection. It tries four call
 * matchers in a fixed order, and only the first one that yields a visited region is used. That
 * region is added to a tracked set that subclasses pick by position index, and the subclass also
 * supplies the detector to return. A subclass may reject iterator getters by their return type
 * through an overridable hook.
 */
package com.ellelia.flowanalysis.common.core.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.forward.SuspiciousMethodMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

/**
 * Class is responsible for initial matching of method calls, in order to set first states of 
 * iterators, pointers and collections. Determines whether given method is suspicious. 
 */
public abstract class PreliminarySuspiciousPointMatcher extends SuspiciousMethodMatcher
{
  /**
   * Checked first, so a call that also matches the other matchers is always handled as an iterator
   * getter.
   */
  protected final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;

  protected final IMethodCallMatcher<ModelMethodDescriptor> _pointerGetterMatcher;

  protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionWrapperMatcher;

  private final IMethodCallMatcher<ModelMethodDescriptor> _referencesToElementGetterMatcher;

  /**
   * The arguments are iterator getter, pointer getter, collection wrapper and
   * references-to-element getter, which is not the order the fields are assigned in.
   */
  public PreliminarySuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState, IMethodCallMatcher<ModelMethodDescriptor> iteratorGetterMatcher, IMethodCallMatcher<ModelMethodDescriptor> pointerGetterMatcher,
      IMethodCallMatcher<ModelMethodDescriptor> collectionWrapperMatcher, IMethodCallMatcher<ModelMethodDescriptor> referencesToElementGetterMatcher) {
    super(ruleState);
    _iteratorGetterMatcher = iteratorGetterMatcher;
    _collectionWrapperMatcher = collectionWrapperMatcher;
    _pointerGetterMatcher = pointerGetterMatcher;
    _referencesToElementGetterMatcher = referencesToElementGetterMatcher;
  }

  /**
   * Matches the call against the iterator getter, pointer getter, reference to element getter and collection wrapper
   * matchers in turn. The first visited region found is tracked and the corresponding detector is returned.
   */
  @Override
  protected RuleListener getViolationCauseDetector(final MethodEntering methodEntering) {
    SimulationBasedRuleEnforcer.RuleState state = getState();
    ISimulationContext context = state.getSimulationContext();
    
    // The order of the four lookups is the rule's priority order; moving a block changes which
    // tracked set a call that matches several matchers lands in.
    Region region = ExpressionValueRegionsCollector.getFirstVisitedRegion(_iteratorGetterMatcher, methodEntering, context);
    if (region != null) {
      // A rejected return type ends the search with null, so the remaining three matchers are not
      // tried for this call.
      if(!isCorrectIteratorReturnedType(methodEntering.getTargetMethod().getReturnGeneralType())) {
        return null;
      }
      
      // Position 0 is shared with the collection wrapper branch below, so both kinds of regions go
      // into the same tracked set.
      getCollectionsTrackedSet(state, 0).add(region);
      
      return getIteratorCreationDetector(state, methodEntering);
    }
    
    region = ExpressionValueRegionsCollector.getFirstVisitedRegion(_pointerGetterMatcher, methodEntering, context);
    if(region != null) {
      // Pointer getter regions go into the set at position 2, apart from iterator regions.
      TrackedSet trackedSet = getCollectionsTrackedSet(state, 2);
      trackedSet.add(region);
      
      return getIteratorCreationDetector(state, methodEntering);
    }
    
    region = ExpressionValueRegionsCollector.getFirstVisitedRegion(_referencesToElementGetterMatcher, methodEntering, context);
    if(region != null) {
      // References-to-element regions use position 3, so each of the three positions used here
      // keeps its own set.
      TrackedSet trackedSet = getCollectionsTrackedSet(state, 3);
      trackedSet.add(region);
      
      return getIteratorCreationDetector(state, methodEntering);
    }
    
    region = ExpressionValueRegionsCollector.getFirstVisitedRegion(_collectionWrapperMatcher, methodEntering, context);
    if(region != null) {
      getCollectionsTrackedSet(state, 0).add(region);
      
      // Wrapped collections get the collection-tracking detector, which is built from the state
      // alone, not from the method entry.
      return getCollectionTrackingIteratorCreationDetector(state);
    }
    
    // Null tells the caller that this call starts no tracking.
    return null;
  }

  /**
   * The default accepts every type; subclasses override it to skip iterator getters whose returned
   * type does not fit their rule.
   */
  protected boolean isCorrectIteratorReturnedType(IModelGeneralType returnedType) {
    return true;
  }

  /**
   * These abstract methods are package-private, so only subclasses in this package can implement
   * them.
   */
  abstract RuleListener getIteratorCreationDetector(SimulationBasedRuleEnforcer.RuleState state, MethodEntering methodEntering);

  abstract RuleListener getCollectionTrackingIteratorCreationDetector(SimulationBasedRuleEnforcer.RuleState state);

  /**
   * Returns TrackedSet according to given regionPosition
   */
  abstract TrackedSet getCollectionsTrackedSet(SimulationBasedRuleEnforcer.RuleState state, int regionPosition);

  @Override
  protected String getPointDescription() {
    return "N";
  }
}
