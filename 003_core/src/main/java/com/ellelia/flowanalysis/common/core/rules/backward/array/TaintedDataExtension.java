/*
 * Extends a backward bounds-checking rule so that an array index produces a violation only once it
 * is found to come from tainted data. The constructor wires three collaborators from the matcher
 * bundle: propagation fragments for method models, index tainting fragments for method entries,
 * exits and scope starts, and a BackwardPropagation whose listener is the shared
 * TaintedDataListener. The simulation hooks feed regions, values and dependencies into that
 * propagation. When the listener accepts a tainted region, it sets the per-state flag held in
 * StateExtension and reruns the index check. createOutOfBoundsChecker reads that flag to choose a
 * tainted-interval checker or one that never reports, and createPresentationProvider merges two
 * element builders into one presentation.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.ReferredRegionsTrackedSet;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.rules.presentation.RegionReferencesDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.security.AbstractPropagation;
import com.ellelia.flowanalysis.common.core.rules.security.BackwardPropagation;
import com.ellelia.flowanalysis.common.core.rules.security.DefaultMethodPropagationGuide;
import com.ellelia.flowanalysis.common.core.rules.security.ITaintedDataListener;
import com.ellelia.flowanalysis.common.core.rules.security.MethodPropagationGuide;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchersBundle;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchingFragments;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataPropagationFragments;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.clone.IDeepCloneable;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TaintedDataExtension implements IBoundsCheckingRuleExtension {

  /**
   * Falls back to a DefaultMethodPropagationGuide when no guide is supplied; ruleId only reaches
   * the propagation fragments.
   */
  public TaintedDataExtension(TaintedDataMatchersBundle matchersBundle, String ruleId) {
    this(matchersBundle, new DefaultMethodPropagationGuide(), ruleId);
  }
  
  /**
   * The order of steps matters: _propagationFragments must exist before _taintingFragments,
   * because the tainting fragments take it as an argument. Both get the same tainting-methods
   * matcher and tainted-types matcher from the bundle.
   */
  public TaintedDataExtension(TaintedDataMatchersBundle matchersBundle, MethodPropagationGuide propagationGuide, String ruleId) {
    IMethodCallMatcher taintingMethodsMatcher = matchersBundle.getTaintingMethodsMatcher();
    
    ITypeMatcher taintedTypesMatcher = matchersBundle.getTaintedTypesMatcher();
    _propagationFragments = new TaintedDataPropagationFragments(
        taintedTypesMatcher, 
        matchersBundle.getValidationMethodsMatcher(), 
        taintingMethodsMatcher, propagationGuide, ruleId);
    _taintingFragments = new TaintedIndexMatchingFragments(
        taintedTypesMatcher, 
        NonNullRegionMatcher.INSTANCE,  
        taintingMethodsMatcher, 
        _propagationFragments,
        matchersBundle.getTaintedParametersMatcher());
    
    // createBackwardPropagation is overridable and is called here during construction, so an
    // override runs before any subclass field initialisers.
    _propagation = createBackwardPropagation(
        taintedTypesMatcher, 
        matchersBundle.getExcludedTypesMatcher());
  }
  
  @Override
  public String getCauseMessage(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer) {
    return enforcer.getIndexTaintedMessage();
  }

  @Override
  public String getPointMessage(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer) {
    return enforcer.getDefaultViolationPointMessage();
  }
  
  /**
   * Static, so callers holding only the rule state can query the flag. The cast inside
   * getStateExtension requires that the state's extension was made by createState of this class.
   */
  public static boolean isIndexTainted(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    return getStateExtension(state).isIndexTainted();
  }

  /**
   * Searching ends as soon as the index value is known; TaintedDataListener likewise accepts
   * regions only while the index is unknown.
   */
  @Override
  public boolean shouldStopSearching(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    return state.isIndexKnown();
  }

  @Override
  public boolean showAllTrackedRegions(boolean insideLoop) {
    return false;
  }

  /**
   * Only MethodEntering elements are handled; the tainting fragments inspect the entered method's
   * parameters against the tainted-parameters matcher.
   */
  @Override
  public void postSimulation(IPathElement element, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    if (element instanceof MethodEntering) {
      MethodEntering methodEntering = (MethodEntering) element;
      _taintingFragments.processParametersFragment(methodEntering, state, _propagation);
    }
  }

  /**
   * Calls whose path element throws are skipped, so a call that ends in an exception never
   * propagates taint through its method model.
   */
  @Override
  public void methodModelSimulation(MethodCallPathElement methodCallPathElement,
      BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    if (!UPathElement.isThrowingException(methodCallPathElement)) {
      _propagationFragments.processParametersFragment(methodCallPathElement, state, _propagation);
    }
  }

  /**
   * The two checks are independent. An element that is both a normally returning MethodExit and an
   * IScopeStart gets return processing first and scope-entering fragments second.
   */
  @Override
  public void preSimulation(IPathElement element, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    if (element instanceof MethodExit && !UPathElement.isThrowingException(element)) {
      _taintingFragments.processReturnFragment((MethodExit) element, state, _propagation);
    }
    if (element instanceof IScopeStart) {
      _taintingFragments.enforceScopeEnteringFragments((IScopeStart) element, state, _propagation);
    }
  }

  /**
   * For an assignment region = value, taint found on region is carried backward into the regions
   * read by value.
   */
  @Override
  public void regionAssignment(Region region, Value value, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    _propagation.propagate(value, region, state);
  }

  @Override
  public void regionCopy(Region source, Region target, SimulationBasedRuleEnforcer.RuleState state) {
    _propagation.propagate(source, target, state);
  }

  @Override
  public void formulaFactFound(Region lhsRegion, AbstractDependency dependency, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    // N-ary expression facts are deliberately not propagated; every other dependency kind
    // propagates into lhsRegion.
    if (dependency instanceof NAryExpressionFact) {
      return;
    }
    _propagation.propagate(dependency, lhsRegion, state);
  }

  /**
   * Each rule state gets a fresh StateExtension whose taint flag starts false.
   */
  @Override
  public final IBoundsCheckingRuleExtension.IStateExtension createState() {
    return new StateExtension();
  }

  @Override
  public final TrackedSet getIndexTrackedSet(Set<Region> initialSet, SimulationBasedRuleEnforcer.RuleState state) {
    return getIndexTrackedSet(initialSet, _propagation, state);
  }
  
  @Override
  public final AbstractOutOfBoundsChecker createOutOfBoundsChecker(IUnknownValuesInterval interval, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    // Untainted index: the anonymous checker uses an infinite interval, isOutOfBounds always
    // returns false and no out-of-bounds intervals are ever produced, so this branch cannot yield
    // a violation. Tainted index: the index type's full interval is handed to the tainted checker.
    if (getStateExtension(state).isIndexTainted()) {
      IntegerInterval indexTypeInterval = state.getIndexTypeInterval();
      return createTaintedIntervalChecker(interval, state, indexTypeInterval);
    } else {
      // Index is not tainted: never report it as out of bounds
      return new IntervalOutOfBoundsChecker(interval, UIntegerInterval.INFINITE_INTERVAL) {
        
        @Override
        public boolean isOutOfBounds(IUnknownValuesInterval bounds, ISimulationContext simulationContext) {
          return false;
        }
        
        @Override
        public IntegerInterval[] getOutOfBoundsIntervals(IntegerInterval integerInterval,
            AbstractSimulationState simulationState) {
          return IOutOfBoundsChecker.EMPTY_OUT_OF_BOUNDS_INTERVALS;
        }

        @Override
        protected boolean isPossibleIndexesOutOfBounds(IntegerInterval lengthInterval, IntegerInterval possibleIndexesInterval) {
          return false;
        }
      };
    }
  }

  protected BackwardPropagation createBackwardPropagation(
      ITypeMatcher taintedTypesMatcher, ITypeMatcher excludedTypesMatcher) {
    // The anonymous subclass routes the loop-condition decision back to this extension, so
    // overriding shouldPropagateOnLoopCondition here controls the propagation.
    return new BackwardPropagation(TaintedDataListener.INSTANCE, taintedTypesMatcher, excludedTypesMatcher) {
      @Override
      protected boolean shouldPropagateOnLoopCondition(SimulationBasedRuleEnforcer.RuleState ruleState) {
        return TaintedDataExtension.this.shouldPropagateOnLoopCondition(ruleState);
      }
    };
  }

  /**
   * Overridable factory; the public final variant above always passes the shared _propagation.
   */
  protected TrackedSet getIndexTrackedSet(Set<Region> initialSet,
      AbstractPropagation propagation, SimulationBasedRuleEnforcer.RuleState state) {
    return new IndexTrackedSet(initialSet, propagation, state);
  }

  protected TaintedIntervalOutOfBoundsChecker createTaintedIntervalChecker(
      IUnknownValuesInterval interval, SimulationBasedRuleEnforcer.RuleState state, IntegerInterval indexTypeInterval) {
    return new TaintedIntervalOutOfBoundsChecker(interval, indexTypeInterval, state);
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public IPresentationProvider createPresentationProvider(IViolation violation) {
    // The casts require the violation's enforcer to be a BoundsCheckingRuleEnforcer and the
    // finished path's state to be a BoundsCheckingRuleState.
    final BoundsCheckingRuleEnforcer ruleEnforcer = (BoundsCheckingRuleEnforcer) violation.getRuleEnforcer();
    final BoundsCheckingInfoBuilder builder1 = new BoundsCheckingInfoBuilder(violation, ruleEnforcer,
        new BoundsCheckingInfoBuilder.ContextDumper(
            ruleEnforcer.getViolationCauseDumper(), 
            (BoundsCheckingRuleEnforcer.BoundsCheckingRuleState) violation.getPath().getFlowPath().getState())) {
      
      // Unlike the extension's own showAllTrackedRegions, which returns false, the presentation
      // shows every tracked region.
      @Override
      public boolean showAllTrackedRegions(IFlowPathElementPointer pathElement) {
        return true;
      }
    };
    
    final TwoPassesPresentationProvider.ElementInformationBuilder builder2 = new RealTransitionPresentationProvider(violation, BackwardSimulationDirection.INSTANCE);
    final TwoPassesPresentationProvider.ElementInformationBuilder builder3 = new TwoPassesPresentationProvider.ElementInformationBuilder(violation, BackwardSimulationDirection.INSTANCE){
      @Override
      public TwoPassesPresentationProvider.ElementInformation createElementInformation(PresentationInformation presentationInformation,
          IFlowPathElementPointer pathElement) {
        final TwoPassesPresentationProvider.ElementInformation info1 = builder1.createElementInformation(presentationInformation, pathElement);
        final TwoPassesPresentationProvider.ElementInformation info2 = builder2.createElementInformation(presentationInformation, pathElement);

        return new CompositeInfo(presentationInformation, info1, info2);
      }

      // Both builders receive the same dumper, so their outputs name references consistently.
      @Override
      public void setReferenceDumper(ReferenceDumper refDumper) {
        builder1.setReferenceDumper(refDumper);
        builder2.setReferenceDumper(refDumper);
      }
      
      @Override
      public IFlowPathElementPointer getFirstContraryElement(FinishedFlowPath path) {
        return builder1.getFirstContraryElement(path);
      }
    };
    
    // Error and cause messages come only from builder1; the trackedVariables map passed to
    // getErrorMessage is ignored.
    return new TwoPassesPresentationProvider(builder3) {
      @Override
      public String getErrorMessage(IViolation viol, Map<String, String> trackedVariables) {
        return builder1.getErrorMessage(viol);
      }
      
      @Override
      public String getCauseMessage(IViolation viol) {
        return builder1.getCauseMessage();
      }
    };
  }

  @Override
  public String getTrackedRegionId() {
    return Messages.TAINTED_DATA;
  }

  /**
   * Default allows propagation through loop conditions; subclasses may override this per rule
   * state.
   */
  protected boolean shouldPropagateOnLoopCondition(SimulationBasedRuleEnforcer.RuleState ruleState) {
    return true;
  }

  private static StateExtension getStateExtension(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    return (StateExtension) state.getStateExtension();
  }
  
  /**
   * Collects references with a null second argument and a VisibleStateVisitor, so only regions
   * that visitor accepts are dumped.
   */
  public static class RealTransitionPresentationProvider extends TransitionsTrackingSimulationPresentationProvider {
    public RealTransitionPresentationProvider(IViolation violation, SimulationDirection simulationDirection) {
        super(violation, simulationDirection);
    }

    @Override
    protected ReferenceCollector createRefCollector(AbstractSimulationState simulationState) {
        return new ReferenceCollector(
                simulationState,
                null,
                new RegionReferencesDumper.VisibleStateVisitor());
    }
  }

  /**
   * Pairs the per-element information of two builders so that each can compute its presentation
   * against its own neighbours.
   */
  private static final class CompositeInfo extends TwoPassesPresentationProvider.ElementInformation {

    private final TwoPassesPresentationProvider.ElementInformation _info2;
    private final TwoPassesPresentationProvider.ElementInformation _info1;

    CompositeInfo(PresentationInformation presentation, TwoPassesPresentationProvider.ElementInformation info1,
        TwoPassesPresentationProvider.ElementInformation info2) {
      super(presentation);
      _info2 = info2;
      _info1 = info1;
    }

    @Override
    public ElementPresentation calculatePresentation(TwoPassesPresentationProvider.ElementInformation previous,
        TwoPassesPresentationProvider.ElementInformation next)
        throws PresentationException
    {
      // The casts assume neighbours are CompositeInfo or null, where null marks a missing
      // neighbour at either end of the path.
      final CompositeInfo previousComp = (CompositeInfo) previous;
      final CompositeInfo nextComp = (CompositeInfo) next;
      
      final ElementPresentation presentation1 = _info1.calculatePresentation(
          (previousComp == null) ? null : previousComp._info1, 
          (nextComp == null) ? null : nextComp._info1);
      final ElementPresentation presentation2 = _info2.calculatePresentation(
          (previousComp == null) ? null : previousComp._info2, 
          (nextComp == null) ? null : nextComp._info2);
      
      // Starts from presentation1's variables, then overlays presentation2's non-empty values.
      // Example: p1 {i:"5"} and p2 {i:"", n:"3"} give {i:"5", n:"3"}; if p2 had i:"7" the result
      // would hold i:"7" in i's original position.
      final LinkedHashMap<String, String> trackedVariables = 
          new LinkedHashMap<String, String>(presentation1.getTrackedVariables());
      putAllFeasible(trackedVariables, presentation2.getTrackedVariables());

      // Point description, exceptions flag and element come only from presentation1; comments are
      // appended from both, first then second.
      final ElementPresentation presentation = new ElementPresentation(
          presentation1.getPointDescription(),
          trackedVariables,
          presentation1.bShowExceptions(),
          presentation1.getElement()
      );
      presentation.appendComments(presentation1.getComments());
      presentation.appendComments(presentation2.getComments());

      return presentation;
    }
    
    /**
     * Copies only entries with non-empty values, so an empty value from the second source never
     * hides the first source's value.
     */
    private static void putAllFeasible(Map<String, String> target, Map<String, String> source) {
      for (Map.Entry<String, String> entry : source.entrySet()) {
        final String value = entry.getValue();
        if (UString.isEmpty(value)) {
          continue;
        }
        target.put(entry.getKey(), value);
      }
    }

  }
  /**
   * Created once in the constructor and shared by all rule states; per-state data lives in
   * StateExtension.
   */
  protected final TaintedDataPropagationFragments _propagationFragments;
  private final TaintedDataMatchingFragments _taintingFragments;
  protected final BackwardPropagation _propagation;
  
  /**
   * Holds the per-state taint flag. The shown code only ever moves it from false to true.
   */
  private final class StateExtension implements IBoundsCheckingRuleExtension.IStateExtension, IDeepCloneable {
    
    StateExtension() {
      super();
    }

    public boolean isIndexTainted() {
      return _taintedDataFound;
    }

    public void setIndexTainted() {
      _taintedDataFound = true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public IDeepCloneable deepClone(@SuppressWarnings("rawtypes") IdentityHashMap clones) throws CloneNotSupportedException {
      StateExtension result = new StateExtension();
      result._taintedDataFound = _taintedDataFound;
      clones.put(this, result);
      return result;
    }

    private boolean _taintedDataFound = false;
    
  }

  /**
   * Tracked set for the index that spreads tracking across regions linked by reference targets,
   * compound referrers and containing regions.
   */
  protected static class IndexTrackedSet extends ReferredRegionsTrackedSet {

    public IndexTrackedSet(Set<Region> initialSet, AbstractPropagation propagation, SimulationBasedRuleEnforcer.RuleState state) {
      super(initialSet, propagation, state);
    }

    @Override
    public boolean add(Region region) {
      // The return value is super.add's; copying to related regions happens only when the region
      // has a reference target or subregions.
      boolean bResult = super.add(region);
      
      if (!hasReferenceTargetOrSubRegions(region)) {
        return bResult;
      }
      
      AbstractSimulationState simulationState = getSimulationState();
      Collection<Region> referringRegions = getReferringRegions(simulationState, region);
      // Related regions not yet stored get tracking copied forward; already stored ones only
      // record that tracking was copied.
      for (Region referringRegion : referringRegions) {
        if (!getContainer().contains(referringRegion)) {
          copyForward(region, referringRegion);
        } else {
          trackingCopied(region, referringRegion);
        }
      }
      
      return bResult;
    }

    @Override
    public boolean contains(Region region) {
      // Containment is also indirect: a region counts as contained if any related region is stored
      // and has a reference target or subregions. This has the side effect of copying tracking
      // into the queried region.
      Collection<Region> storage = getContainer();
      
      AbstractSimulationState simulationState = getSimulationState();
      Collection<Region> referringRegions = getReferringRegions(simulationState, region);
      
      boolean bResult = false;
      // The loop does not stop at the first match, so tracking is copied from every matching
      // related region.
      for (Region referringRegion : referringRegions) {
        if (storage.contains(referringRegion) && hasReferenceTargetOrSubRegions(referringRegion)) {
          copyForward(referringRegion, region);
          bResult = true;
        }
      }
      if (bResult) {
        return true;
      }
      
      return storage.contains(region);
    }

    /**
     * The LinkedHashSet removes duplicates and keeps discovery order.
     */
    private static Collection<Region> getReferringRegions(AbstractSimulationState simulationState, Region region) {
      final Collection<Region> result = new LinkedHashSet<Region>();
      collectReferringRegions(result, simulationState, region);
      return result;
    }

    private static void collectReferringRegions(Collection<Region> result, AbstractSimulationState simulationState, Region region) {
      // Follows the reference-target chain recursively; the contains check ends cycles. Example:
      // a→b→a adds b, then a, then stops because b is already present, so the queried region
      // itself can end up in the result.
      Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
      if (target != null && !result.contains(target)) {
        result.add(target);
        collectReferringRegions(result, simulationState, target);
      }

      if (region instanceof CompoundRegion) {
        result.addAll(USimulationStateReading.getReferringRegions(simulationState, region));
      }
      
      for (SubRegionBinding subRegionBinding : simulationState.getSubRegionBindings(region)) {
        // stop at bindings through fake model fields
        if (subRegionBinding instanceof FieldBinding) {
          if (((FieldBinding) subRegionBinding).getSourceField() instanceof FakeModelField) {
            // The return ends this whole call, so bindings after a fake-field binding are not
            // visited either; an enclosing recursive call continues normally.
            return;
          }
        }
        
        // The containing region and its referrers are added, but the search does not recurse from
        // them.
        CompoundRegion containingRegion = subRegionBinding.getContainingRegion();
        result.add(containingRegion);
        result.addAll(USimulationStateReading.getReferringRegions(simulationState, containingRegion));
      }
    }
  }

  protected static final class TaintedDataListener implements ITaintedDataListener {

    private TaintedDataListener() {
      super();
    }

    /**
     * Accepts a tainted region only while the index is unknown and the state agrees that this
     * assignment should trigger a violation. On acceptance it returns true; otherwise it returns
     * false and the state is left untouched.
     */
    @Override
    public boolean taintedRegionFound(Region tainted, String causeMessage, SimulationBasedRuleEnforcer.RuleState ruleState) {
      BoundsCheckingRuleEnforcer.BoundsCheckingRuleState arrayRuleState = 
          (BoundsCheckingRuleEnforcer.BoundsCheckingRuleState) ruleState;
      
      TrackedSet trackedSet = arrayRuleState.getDefaultTrackedSet();
      
      if (!arrayRuleState.isIndexKnown() 
          && arrayRuleState.shouldTaintedDataAssignmentTriggerViolation(tainted))
      {
        // The flag is set before the checker reset and the recheck, so the check runs with the
        // index already marked tainted.
        getStateExtension(arrayRuleState).setIndexTainted();
        
        arrayRuleState.resetChecker();
        arrayRuleState.checkIndexOutOfBoundsViolation();
        
        trackedSet.setCauseRegion(tainted);
        return true;
      }
      
      return false;
    }

    /**
     * Stateless, so a single instance is shared by every propagation.
     */
    static final ITaintedDataListener INSTANCE = new TaintedDataListener();

  }
}
