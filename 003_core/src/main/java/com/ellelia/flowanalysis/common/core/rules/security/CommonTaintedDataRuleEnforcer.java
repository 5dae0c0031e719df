/*
 * Tracks tainted data along simulated paths that start at a method leader. Tainted regions are
 * kept in pairs of tracked sets, one for numerical regions and one for the rest, and each pair is
 * tagged with the descriptor that caused it. Sets are seeded from tainted method parameters at the
 * scope start, from call results of tainted types and from calls matched by the tainting-method
 * matchers. Region copies, assignments, known values and formula facts then grow or prune them
 * through the shared Propagation. A mode field read by the inner detector switches between
 * violation search and presentation, which startPresentationMode enables before getComments
 * replays a found path.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TaintedReferredRegionsTrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ValueNotUsedVisitor;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.UTypeMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.Util;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CommonTaintedDataRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  /**
   * One Propagation instance is shared by every tracked set made in getTrackedSet and by the
   * detector's own copy and value callbacks.
   */
  private final Propagation _propagation;
  private final TaintedDataPropagationFragments _propagationFragments;
  private final ITypeMatcher<?>                 _taintedTypesMatcher;
  /**
   * Filled from the single-source bundles rather than from the main bundle;
   * collectMatchedDescriptors asks each matcher in turn for a descriptor.
   */
  private final List<IMethodCallMatcher<ModelMethodDescriptor>>
                                                _taintingMethodsMatchers   = new ArrayList<>();
  private final AbstractMethodMatcher<ModelMethodDescriptor>
                                                _taintedParametersMatcher;
  /**
   * Holds the tracked-set list last read from the rule state during violation search; it stays
   * null until a detector has run preSimulation or postSimulation in that mode.
   */
  private List<TrackedSet>                      _trackedSets;
  
  /**
   * Read by every detector this enforcer creates, so changing it affects detectors that already
   * exist.
   */
  private MODE                          _mode                 = MODE.VIOLATION_SEARCH;

  /**
   * In presentation mode this is an index into the tracked-set list that prepareNewTrackedSets
   * counts down by two for each pair it skips.
   */
  private int                           _trackedSetCounter;
  /**
   * Position of the region inside the chosen tracked set that getComments reports on.
   */
  private int                           _regionNoInTrackedSet;
  
  public CommonTaintedDataRuleEnforcer( TaintedDataMatchersBundle matchersBundle,
                                        List<TaintedDataMatchersBundle> singleTaintedSourceBundles,
                                        ParameterizableMap parameters,
                                        IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );
    _taintedTypesMatcher = matchersBundle.getTaintedTypesMatcher();
    ITypeMatcher<?> excludedTypesMatcher = matchersBundle.getExcludedTypesMatcher();
    // Built with an empty listener, a region matcher that matches everything and a type matcher
    // that matches nothing, so only the excluded-types matcher taken from the bundle varies
    // between rules.
    _propagation = new Propagation( CommonTaintedDataUtil.EMPTY_LISTENER,
                                     IRegionMatcher.TRUE_MATCHER,
                                     ITypeMatcher.FALSE_MATCHER,
                                     excludedTypesMatcher );
    for( TaintedDataMatchersBundle singleTaintedSourceBundle : singleTaintedSourceBundles ) {
      _taintingMethodsMatchers.add( singleTaintedSourceBundle.getTaintingMethodsMatcher() );
    }
    IMethodCallMatcher<?> validationMethodsMatcher = matchersBundle.getValidationMethodsMatcher();
    _propagationFragments = new TaintedDataPropagationFragments( validationMethodsMatcher,
                                                                 IMethodCallMatcher.FALSE_MATCHER,
                                                                 "",
                                                                 false,
                                                                 true );
    // Set after construction so the fragments follow the propagation guide that ignores models.
    _propagationFragments.setPropagationGuide( CommonTaintedDataUtil.IGNORE_MODELS_MPG );
    _taintedParametersMatcher = matchersBundle.getTaintedParametersMatcher();
  }
  
  /**
   * Every tracked set the base class asks for is a TaintedReferredRegionsTrackedSet over the
   * shared _propagation; the rule number is not used.
   */
  @Override
  protected TrackedSet getTrackedSet( int ruleNo,
                                      Set<Region> regions,
                                      RuleState state )
  {
    return new TaintedReferredRegionsTrackedSet( regions,
                                                 _propagation,
                                                 state );
  }
  
  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new TaintedDataViolationDetector( state );
  }
  
  /**
   * Reacts to each simulated path element, creating tracked-set pairs when taint appears and
   * moving or dropping tainted regions as the simulation copies and assigns values.
   */
  public class TaintedDataViolationDetector
      extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    /**
     * Descriptors matched at the latest call; collectMatchedDescriptors replaces them, and
     * handleMethodExit and runPropagationFragments read whatever the most recent call left here.
     */
    private Set<TaintedDataMethodDescriptor> _matchedDescriptors = new HashSet<>();
    
    public TaintedDataViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodEntering ) {
        // when calling method instead of simulating call instruction,
        // we have to force instruction simulators to set parameters
        CommonTaintedDataUtil.forceTransitions( ( (MethodEntering)element ).getMethodCall(),
                                          getState() );
      }
      // The parameter scope is handled once per path, at size one when presenting and at size two
      // when searching, before the base class simulates the element.
      boolean shouldAnalyzeScopeStart = ( _mode == MODE.PRESENTATION && getPath().getSize() == 1 )
                                     || ( _mode == MODE.VIOLATION_SEARCH && getPath().getSize() == 2 );
      if( shouldAnalyzeScopeStart ) {
        handleScopeStart();
      }
      if( _mode == MODE.VIOLATION_SEARCH ) {
        // Snapshot taken before and after each element, so getTrackedSets reflects the latest
        // step.
        _trackedSets = getState().getTrackedSetsArrayList();
      }
      return super.preSimulation( element );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      // The base class runs first, so method-entry propagation and exit handling see the state
      // after the element was simulated.
      super.postSimulation( element );
      if( element instanceof MethodEntering ) {
        CommonTaintedDataUtil.propagateOnMethodEntering( getState(),
                                                            (MethodEntering)element,
                                                            _propagationFragments,
                                                            _propagation );
      } else if( element instanceof MethodExit ) {
        handleMethodExit( (MethodExit)element );
      }
      if( _mode == MODE.VIOLATION_SEARCH ) {
        _trackedSets = getState().getTrackedSetsArrayList();
      } else {
        // In presentation mode nothing is snapshotted; instead the names of the tracked regions
        // are stored on the element.
        saveTrackedRegionNamesOnPathElement( element );
      }
    }
    
    /**
     * Expects the first path element to be a scope start whose scope is a MethodParameterScope;
     * any other element type fails with a ClassCastException.
     */
    private void handleScopeStart() {
      IScopeStart scopeStart = (IScopeStart)getPath().getFirstPathElement();
      MethodParameterScope parametersScope = (MethodParameterScope)scopeStart.getScope();
      final ModelMethodDescriptor descriptor = _taintedParametersMatcher.getAssociatedObject( parametersScope.getMethod() );
      // Methods without a descriptor, or whose descriptor is not a TaintedDataMethodDescriptor,
      // seed nothing.
      if( descriptor == null ) return;
      if( ( descriptor instanceof TaintedDataMethodDescriptor ) ) {
        Collection<Region> regions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions( parametersScope,
                                                                                   descriptor,
                                                                                   getState().getSimulationContext() );
        if( regions.size() > 0 ) {
          final TaintedDataMethodDescriptor taintedDataMethodDescriptor = (TaintedDataMethodDescriptor)descriptor;
          // Seeds start with zero omitted elements and no duplicate check, so a new pair is always
          // requested here.
          Pair<TrackedSet, TrackedSet> trackedSets = prepareNewTrackedSets( taintedDataMethodDescriptor, 0, false );
          for( Region region: regions ) {
            if( CommonTaintedDataUtil.isNumerical( region ) ) {
              // Both members may be null when presentation mode is still skipping pairs, in which
              // case the region is dropped.
              if (trackedSets.getSecond() != null) {
                trackedSets.getSecond().add( region );
              }
            } else {
              if (trackedSets.getFirst() != null) {
                trackedSets.getFirst().add( region );
              }
            }
          }
        }
      }
    }
    
    /**
     * Returns the ordinary set first and the numerical set second, or two nulls when no values
     * should be added. In presentation mode the counter is consumed two at a time: starting at 5,
     * the first call leaves 3 and the second leaves 1, both appending nothing; the third appends a
     * pair and, with the counter at 1, tracks propagations in its numerical set.
     */
    private Pair<TrackedSet, TrackedSet> prepareNewTrackedSets( Object descriptor, int noOfOmittedElements, boolean existsTrackedSet ) {
      if( _mode == MODE.PRESENTATION && _trackedSetCounter > 2 ) {
        _trackedSetCounter -= 2;
        return new Pair<TrackedSet, TrackedSet>( null, null);
      }
      // Tracked sets are always created in pairs, the numerical set first and the ordinary set
      // second, so the numerical set sits at list size minus 2 and the ordinary one at size minus
      // 1; the CONNECTED values below rely on this order.
      final TrackedSet numericalTrackedSet = getState().addNewTrackedSet();
      final TrackedSet trackedSet = getState().addNewTrackedSet();
      trackedSet.clearValues();
      numericalTrackedSet.clearValues();
      // When the region is already tracked under the same descriptor, the new pair is still
      // appended to the state but keeps no values, and the null members make addTracked add
      // nothing.
      if (existsTrackedSet) {
        return new Pair<TrackedSet, TrackedSet>( null, null);
      }
      trackedSet.addValue( "DESCRIPTOR", descriptor );
      numericalTrackedSet.addValue( "DESCRIPTOR", descriptor );
      // The path size at creation minus one, as passed in by addTracked.
      trackedSet.addValue( "NO_OF_OMITTED_ELEMENTS", noOfOmittedElements );
      numericalTrackedSet.addValue( "NO_OF_OMITTED_ELEMENTS", noOfOmittedElements );
      trackedSet.addValue( "NUMERICAL", Boolean.FALSE );
      numericalTrackedSet.addValue( "NUMERICAL", Boolean.TRUE );
      // CONNECTED stores the index of the other set of the pair, read right after the pair is
      // appended; TaintedReferredRegionsTrackedSet moves numerical regions to it.
      trackedSet.addValue( "CONNECTED", getState().getTrackedSetsArrayList().size() - 2 );
      numericalTrackedSet.addValue( "CONNECTED", getState().getTrackedSetsArrayList().size() - 1 );
      if (_mode == MODE.PRESENTATION) {
        // A counter of 2 tracks the ordinary set instead; other values start no tracking.
        if (_trackedSetCounter == 1) {
          getState().startTrackingRegionPropagations( numericalTrackedSet );
        } else if (_trackedSetCounter == 2) {
          getState().startTrackingRegionPropagations( trackedSet );
        }
      }
      return new Pair<TrackedSet, TrackedSet>( trackedSet, numericalTrackedSet);
    }

    /**
     * Among non-empty sets carrying a descriptor, any set whose regions are all contained in
     * another set with an equal descriptor is emptied. Two identical sets leave only the first,
     * because the emptied one is then skipped as a target and, being empty, contains nothing else.
     */
    private void cleanupTrackedSets() {
      List<TrackedSet> trackedSets = getState().getTrackedSetsArrayList().stream()
          .filter( ts -> !ts.isEmpty() && ts.containsKey( "DESCRIPTOR" ) )
          .collect( Collectors.toList() );
      for( TrackedSet sourceTS: trackedSets ) {
        for( TrackedSet targetTS: trackedSets ) {
          // Rechecked inside the loop because a set may have been emptied after the list was
          // filtered.
          if( !sourceTS.equals( targetTS ) && !targetTS.isEmpty() ) {
            if( sourceTS.getValue( "DESCRIPTOR" ).equals( targetTS.getValue( "DESCRIPTOR" ) ) ) {
              if( sourceTS.getContainer().containsAll( targetTS.getContainer() ) ) {
                targetTS.getContainer().clear();
              }
            }
          }
        }
      }
    }

    private void handleMethodExit( MethodExit methodExit ) {
      // Exits that throw, or calls with no source location, add and clean nothing.
      if( UPathElement.isThrowingException( methodExit ) ) return;
      if( methodExit.getMethodCall().getSourceLocation() == null ) return;
      // Runs before new taint is added, so only sets existing at this exit are compared.
      cleanupTrackedSets();
      
      final IMethodCall call = methodExit.getMethodCall();

      // Each value the call defines whose type maps to a descriptor in the tainted-types matcher
      // starts its own tracked pair.
      for( ILValue lvalue: UValue.getVariableDefiningValues( call ) ) {
        final Object descriptor = UTypeMatcher.getAssociatedObjectForTypeOrElement( _taintedTypesMatcher, lvalue.getType() );
        if( descriptor != null ) {
          final Region reg = USimulationStateReading.getRegion( getPath().getSimulationState(), lvalue );
          addTracked( lvalue, reg, descriptor );
        }
      }
      
      runPropagationFragments( methodExit );

      // Only parameterizable categories taint affected elements here; other matched descriptors
      // affect this exit only by being skipped in runPropagationFragments.
      for( final TaintedDataMethodDescriptor taintedDataMethodDescriptor : _matchedDescriptors ) {
        if( taintedDataMethodDescriptor.getCategory() instanceof TaintedDataCategory.ParameterizableTaintedDataCategory ) {
          UAffectedElement.invokeActionOnAffectedElement( taintedDataMethodDescriptor,
                                                          call,
                                                          getState(),
                                                          new AbstractAffectedElementListener()
                                                          {
                                                            @Override
                                                            public void performAction( ILValue value,
                                                                                       Region region )
                                                            {
                                                              addTracked( value, region, taintedDataMethodDescriptor );
                                                            }
                                                          },
                                                          false );
        }
      }
    }

    private void collectMatchedDescriptors( MethodCallPathElement methodCallPathElement ) {
      // Cleared first so a throwing call or a call without source location leaves no descriptors
      // from an earlier call.
      _matchedDescriptors.clear();
      final IMethodCall call = methodCallPathElement.getMethodCall();
      if( UPathElement.isThrowingException( methodCallPathElement ) || call.getSourceLocation() == null ) {
        return;
      }
      for( IMethodCallMatcher<ModelMethodDescriptor> matcher : _taintingMethodsMatchers ) {
        ModelMethodDescriptor desc = matcher.getAssociatedObject( call, call.getTargetMethod(), getPath().getSimulationState() );
        if( desc instanceof TaintedDataMethodDescriptor ) {
          _matchedDescriptors.add( (TaintedDataMethodDescriptor)desc );
        }

      }
    }

    /**
     * Sets tagged with a descriptor the current call matched are left out, so the call that
     * created a taint does not also propagate it as a parameter fragment.
     */
    private void runPropagationFragments( MethodCallPathElement methodCallPathElement ) {
      for(TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
        if (!trackedSet.isEmpty() && !_matchedDescriptors.contains( trackedSet.getValue( "DESCRIPTOR" ) ) ) {
          _propagationFragments.processParametersFragment( methodCallPathElement,
                                                              getState(),
                                                              trackedSet,
                                                              _propagation );
        }
      }
    }

    /**
     * Called for modelled calls; the descriptors collected here are the ones handleMethodExit
     * later uses.
     */
    @Override
    public void methodModelSimulation( MethodCallPathElement methodCallPathElement ) {
      collectMatchedDescriptors( methodCallPathElement );
      runPropagationFragments( methodCallPathElement );
    }
    
    /**
     * True when any tracked set both holds the region and carries an equal descriptor; sets
     * without a descriptor never match because the equality is checked on the given descriptor.
     */
    private boolean existsTrackedSet(final Region region, final Object descriptor) {
      for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
        if (trackedSet.contains(region) && descriptor.equals( trackedSet.getValue( "DESCRIPTOR" ))) {
          return true;
        }
      }
      return false;
    }

    /**
     * Walks back from the element while it has exactly one predecessor until it finds the single
     * definition of the temporary, then stops. Used values of array or pointer type are collected,
     * and temporaries used there are followed recursively from that definition. A merge point or
     * the start of the flow ends the walk with nothing added.
     */
    private void getValuesFromTemporaryVariableDefinition( TemporaryVariable temp, IControlFlowElement element, Set<ILValue> values ) {
      while( element.getPreviousFlowElements().length == 1 ) {
        element = element.getPreviousFlowElements()[0];
        if( element instanceof ISingleDefinition ) {
          ISingleDefinition definition = (ISingleDefinition)element;
          if( temp.equals( definition.getDefinedVariable() ) ) {
            for( ILValue lValue : new ValueNotUsedVisitor( false ).getUsedValues( element ) ) {
              if( lValue.getType().isArray() || lValue.getType().isPointer() ) {
                values.add( lValue );
              }
              if( lValue instanceof TemporaryVariable ) {
                getValuesFromTemporaryVariableDefinition( (TemporaryVariable)lValue, element, values );
              }
            }
            break;
          }
        }
      }
    }

    /**
     * Does nothing for a null region; otherwise the region only serves the duplicate check, and
     * the regions added are read again from the path's simulation state for the value and any
     * array or pointer values behind a temporary.
     */
    private void addTracked( ILValue value,
                             Region region,
                             Object descriptor )
    {
      if( region == null ) return;
      Pair<TrackedSet, TrackedSet> trackedSets = prepareNewTrackedSets( descriptor, getPath().getSize() - 1, existsTrackedSet( region, descriptor ) );
      // A LinkedHashSet keeps the value itself first and ignores a value found twice.
      Set<ILValue> values = new LinkedHashSet<ILValue>();
      values.add(value);
      if( value instanceof TemporaryVariable ) {
        getValuesFromTemporaryVariableDefinition( (TemporaryVariable)value, getPath().getLastPathElement().getCfgElement(), values );
      }
      for( ILValue val: values ) {
        Region reg = USimulationStateReading.getRegion(getPath().getSimulationState(), val );
        // Values without a region in the current state are skipped.
        if (reg == null) {
          continue;
        }
        if( CommonTaintedDataUtil.isNumerical( val ) ) {
          if (trackedSets.getSecond() != null) {
            trackedSets.getSecond().add( reg );
          }
        } else {
          if (trackedSets.getFirst() != null) {
            trackedSets.getFirst().add( reg );
          }
        }
      }
    }

    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ) {
      // Assignments with no value neither propagate nor remove taint.
      if( value != null ) {
        regionValueKnown( region, value );
      }
    }
    
    /**
     * For each non-empty set, copying a tracked source carries taint to the target, while copying
     * an untracked source removes the target from that set, so overwriting a tainted region with
     * clean data clears it.
     */
    @Override
    public void regionCopy(Region source, Region target) {
      for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
        if (!trackedSet.isEmpty()) {
          if (trackedSet.contains(source)) {
            _propagation.propagateForward( source,
                                           target,
                                           getState(),
                                           trackedSet,
                                           Propagation.NON_MODELED_PROPAGATION );
          } else {
            trackedSet.remove(target);
          }
        }
      }
    }

    /**
     * Taint flows from a tracked target into the region that now refers to it. With no target, a
     * scalar region given a constant or null is passed to regionRemoval; otherwise nothing
     * changes.
     */
    private void propagateOrRemoveRegion( Region region, Region target, boolean bRemove ) {
      if( target != null ) {
        for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
          if (!trackedSet.isEmpty()) {
            if (trackedSet.contains(target)) {
              _propagation.propagateForward( target,
                                             region,
                                             getState(),
                                             trackedSet,
                                             Propagation.NON_MODELED_PROPAGATION );
            }
          }
        }
      } else if( region instanceof ScalarRegion && bRemove ) {
        regionRemoval( region );
      }
    }
    
    @Override
    public void regionValueKnown( Region region, Value value ) {
      // Constants and null references are the only values that can lead to removal.
      boolean bRemove = ( value instanceof Constant ) || ( value instanceof NullReference );
      for( Region target: getState().getSimulationState().getReferringRegions( value ) ) {
        propagateOrRemoveRegion( region, target, bRemove );
      }
      // The reference target is checked after every referring region and may be null, which is the
      // case where removal is considered.
      propagateOrRemoveRegion( region, getState().getSimulationState().getReferenceTarget( value ), bRemove );
    }

    @Override
    public void formulaFactFound( Region lhsRegion, Formula formula ) {
      _propagation.propagate( formula,
                              lhsRegion,
                              getState() );
    }
  }
  
  /**
   * Returns the list captured during the last violation search, not one built on request.
   */
  public List<TrackedSet> getTrackedSets() {
    return _trackedSets;
  }
  
  /**
   * Must be called before getComments, which reads both values; the counter is then reduced by the
   * skipped pairs during the replay.
   */
  public void startPresentationMode( int trackedSetCounter, int regionNoInTrackedSet ) {
    _mode = MODE.PRESENTATION;
    _trackedSetCounter = trackedSetCounter;
    _regionNoInTrackedSet = regionNoInTrackedSet;
  }
  
  /**
   * Only the mode is reset; the counter and region number keep their last values.
   */
  public void stopPresentationMode() {
    _mode = MODE.VIOLATION_SEARCH;
  }

  /**
   * Replays the given flow path from a fresh starting path and rule state in presentation mode,
   * then returns the propagation comments for the chosen region together with the regions at the
   * given indices.
   */
  public RegionPropagationComments getComments( FlowPath flowPath, Map<Integer, String> possibleViolationRegionIndices ) {
    FlowPath startPath = TaintedDataRegionPropagationPathSimulator.createStartingPath( flowPath.getFirstPathElement() );
    RuleState state = createRuleState( startPath );
    TaintedDataRegionPropagationPathSimulator simulator = new TaintedDataRegionPropagationPathSimulator( state, this );
    state.activate( simulator.getViolationDetector() );
    simulator.simulate( startPath, Util.createElements(flowPath, 0, -1), getPathBuildingEnvironment() );
    // Uses the counter left after the replay; a counter started at 5 has been reduced to 1 by
    // then, so the set at index 1 is read.
    TrackedSet trackedSet = state.getTrackedSetsArrayList().get( _trackedSetCounter );
    Region region = CommonTaintedDataUtil.getRegion( trackedSet, _regionNoInTrackedSet );
    Map<Region, String> possibleViolationRegions = new HashMap<>();
    // Each index is looked up in the same tracked set as the main region, and its text is kept for
    // that region.
    for (Map.Entry<Integer, String> entry: possibleViolationRegionIndices.entrySet()) {
      possibleViolationRegions.put(CommonTaintedDataUtil.getRegion( trackedSet, entry.getKey() ), entry.getValue());
    }
    return RegionPropagationComments.build( region,
                                            state,
                                            possibleViolationRegions );
  }

  /**
   * VIOLATION_SEARCH is the default; PRESENTATION is set only between startPresentationMode and
   * stopPresentationMode.
   */
  private static enum MODE { VIOLATION_SEARCH, PRESENTATION }

}
