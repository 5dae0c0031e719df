/*
 * Detects parameters of matching functions that are freed on some paths through the function but
 * not on others. At the entry of each matching method, the enforcer copies every parameter's
 * region into a fake region and keeps paths inside the method. On each path it records which fake
 * regions get deallocated. When a path finishes, its release set is compared in both directions
 * with the union gathered from other paths. The resulting path/parameter pairs are reported after
 * path building, and state is then reset.
 */
package com.ellelia.flowanalysis.common.core.lang.cpp.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.leaks.MemoryDeallocationMatcher;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.core.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.flowanalysis.common.core.rules.matchers.NonNullRegionMatcher;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.IModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.LinkedMultiMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public abstract class BadFreeFunctionRuleEnforcer extends ForwardRuleEnforcer {

  public final static String        PARAM_CHECKED        = "checked";           //$NON-NLS-1$
  public final static String        PARAM_CASE_SENSITIVE = "caseSensitive";     //$NON-NLS-1$

  private final IModelMemberMatcher _matcher;
  private final MemoryDeallocationMatcher _deallocationMatcher;
  /**
   * Filled as paths finish and reported only in postBuildPaths; one path can collect several
   * parameters.
   */
  private final MultiMap<FlowPath, IParameter> _violations = (MultiMap)new LinkedMultiMap();

  protected BadFreeFunctionRuleEnforcer( ParameterizableMap params, ResourceParameters ruleParameters ) {
    super( params );

    final String sPattern = params.getStringValue( PARAM_CHECKED );
    final Boolean caseSensitive = params.getBooleanValue( PARAM_CASE_SENSITIVE );
    // The configured pattern is matched as a wildcard, and the type matcher accepts everything, so
    // only the method name selects the checked functions.
    final ISimpleMatcher nameMatcher = UModelMatching.createSimpleMatcher( "wild:" + sPattern, //$NON-NLS-1$
                                                                          caseSensitive.booleanValue() );
    _matcher = new ModelMemberMatcher( nameMatcher, ITypeMatcher.TRUE_MATCHER );
    _deallocationMatcher = new MemoryDeallocationMatcher( ruleParameters,
                                                          NonNullRegionMatcher.INSTANCE );
  }

  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    // Only the entry element of a method whose name matches can start a suspicious path.
    return UControlFlowElement.isMethodLeader( element.getCfgElement() )
           && canContainSuspiciousPoint( element.getCfgElement().getCfg().getMethod() );
  }

  public boolean canContainSuspiciousPoint( IModelMethod method ) {
    return _matcher.match( method );
  }

  @Override
  public void finalizeEnforce() {
    super.finalizeEnforce();
    // Restores the default guide, because postSimulation switches it to DONT_EXIT for checked
    // methods; clearing the map keeps violations out of the next enforcement.
    getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );
    _violations.clear();
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath,
                                                                  SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
    // Each starting path gets an UnsharedRuleState, which carries the SharedState used to compare
    // paths.
    return new UnsharedRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new SuspiciousLeaderMatcher( ruleState );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new BadFreeFunctionDetector( ruleState );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new AbstractPresentationProvider( violation.getPath() ) {

      @Override
      public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
        // The first element is labelled C, the last P and every inner one N; a one-element path
        // gets C because the first test wins.
        if( !pathElement.hasPrevious() ) {
          return new ElementPresentation( "C", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        } else if( !pathElement.hasNext() ) {
          return new ElementPresentation( "P", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new ElementPresentation( "N", "" ); //$NON-NLS-1$ //$NON-NLS-2$
      }

      @Override
      protected void calculatePresentations0() {
        // no parameters to calculate
      }
    };
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return new PathBuilderListener() {

      public void pathFinished( FinishedFlowPath path ) {
        UnsharedRuleState unsharedRuleState = (UnsharedRuleState)path.getFlowPath().getState();
        if( FollowingElementsBuilder.FinishedPathIndicator.TERMINATORS.contains( path.getFinishingIndicator() ) ) {
          // path was cancelled
          unsharedRuleState.onPathCancelled();
        } else {
          // Only normally finished paths are compared and kept as completed; cancelled ones merely
          // add their releases to the union.
          unsharedRuleState.onPathFinished();
        }
      }

      public void pathCancelled( FlowPath path,
                                 IPathGrowthListener cancellingValidator,
                                 PathBuildingInstruction cancellingStatus ) {
        ( (UnsharedRuleState)path.getState() ).onPathCancelled();
      }
    };
  }

  private void createAndReportViolation( FlowPath path, Set<IParameter> parameters ) {
    // One violation per path, anchored at its first element, with every parameter found for that
    // path listed in the message.
    Violation suspiciousPoint = new Violation( path,
                                               path.getFirstElementPointer(),
                                               this,
                                               UFormat.format( Messages.BAD_FREE_FUNCTION_RULE_MESSAGE,
                                                               new Object[] { UCollection.dumpNotEmptyCollection( parameters ) } ),
                                               'P' );
    reportViolation( suspiciousPoint );
  }

  @Override
  protected void postBuildPaths() {
    // Runs before the superclass step, when all paths have finished and every release difference
    // is known.
    for( Map.Entry<FlowPath, Set<IParameter>> entry : _violations.entrySet() ) {
      FlowPath path = entry.getKey();
      createAndReportViolation( path, entry.getValue() );
    }
    super.postBuildPaths();
  }

  private final class SuspiciousLeaderMatcher extends ForwardSuspiciousPointMatcher {

    SuspiciousLeaderMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      if( UControlFlowElement.isMethodLeader( cfgElement ) ) {
        // Non-matching methods skip the parameter setup but still reach the inherited
        // postSimulation.
        if( !_matcher.match( cfgElement.getCfg().getMethod() ) ) {
          return;
        }
        MethodParameterScope parameterScope = cfgElement.getCfg().getParameterScope();
        if( parameterScope != null ) {
          IParameter[] aParameters = parameterScope.getParameters();
          UnsharedRuleState state = (UnsharedRuleState)getState();
          PathSimulationState simulationState = state.getSimulationState();
          Environment environment = simulationState.getEnvironment();
          for( IParameter parameter : aParameters ) {
            Region originalRegion = environment.getRegion( parameter );
            // The copy gets the parameter's current value, so it keeps the incoming value even if
            // the parameter variable is reassigned later; releases are recorded against this copy,
            // mapped back to its parameter.
            Region copy = originalRegion.createSimilarRegion( simulationState );
            simulationState.setValue( copy, simulationState.getValue( originalRegion ) );
            state._shared._fakeRegions2Parameters.put( copy, parameter );
            // The original region is tracked; BadFreeFunctionDetector drops it from the default
            // tracked set once its value is freed.
            addTracked( originalRegion );
          }
          // Paths stay inside the checked method; finalizeEnforce restores ALL_METHODS.
          BadFreeFunctionRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
        }
      }
      super.postSimulation( element );
    }
  }

  private final class UnsharedRuleState extends SimulationBasedRuleEnforcer.RuleState {

    private final SharedState   _shared = new SharedState();
    /**
     * Fake regions freed on this path; it may hold a region more than once, since it is a list
     * filled by addAll.
     */
    private ArrayList<Region>   _released;

    UnsharedRuleState( FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
      _released = new ArrayList<Region>();
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      final UnsharedRuleState clone = (UnsharedRuleState)super.deepClone( clones );
      // The list is copied so that releases recorded on one branch after the split do not appear
      // on the other.
      clone._released = (ArrayList)_released.clone();
      return clone;
    }

    void onPathFinished() {
      // This path is checked against releases from earlier paths first, then its own releases are
      // merged and earlier completed paths are rechecked, and only then is it added, so it never
      // checks against itself.
      checkForReleaseDifferences( _shared._released );
      checkPrevious();
      _shared._completed.add( this );
    }

    void onPathCancelled() {
      checkPrevious();
    }

    private void checkPrevious() {
      // addAll returns true only when a region new to the union appears. Example with non-null,
      // non-array values: path A frees r1 and completes; path B frees nothing and is flagged for
      // r1; path C frees r2 and is flagged for r1, and merging r2 then flags A and B for r2.
      if( _shared._released.addAll( _released ) ) {
        for( UnsharedRuleState previousState : _shared._completed ) {
          previousState.checkForReleaseDifferences( _released );
        }
      }
    }

    private void checkForReleaseDifferences( Collection<Region> released ) {
      PathSimulationState simulationState = getSimulationState();
      FlowPath path = getPath();

      for( Region region : released ) {
        // A region counts as missed when another path released it but this path did not.
        if( !_released.contains( region ) ) {
          Value value = simulationState.getValue( region );
          // check if it's not NULL...
          if( value.mayRepresentNull() ) {
            continue;
          }
          // and if it's not an array - arrays are deleted as a pair with delete[] keyword
          RefineableGeneralType type = simulationState.getReferenceTargetType( value );
          if( type != null && type.isArray() ) {
            continue;
          }
          // ok, suspicious point found!
          IParameter parameter = _shared._fakeRegions2Parameters.get( region );
          _violations.add( path, parameter );
        }
      }
    }

  }

  private static final class SharedState {

    private final Collection<UnsharedRuleState> _completed             = new LinkedList<UnsharedRuleState>();
    private final Map<Region, IParameter>       _fakeRegions2Parameters = new HashMap<Region, IParameter>();
    /**
     * A live key view of the map, so fake regions added later in postSimulation are visible to the
     * detector without copying.
     */
    private final Set<Region>                   _fakeRegions            = _fakeRegions2Parameters.keySet();
    /**
     * Insertion-ordered union of releases from every finished or cancelled path.
     */
    private final Set<Region>                   _released               = new LinkedHashSet<Region>();

  }

  private final class BadFreeFunctionDetector extends ForwardViolationDetector {

    BadFreeFunctionDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      _deallocationMatcher.visitDeallocatedValues( new ConstantIgnoringExpressionValueVisitor() {
        public void visit( Region region ) {
          UnsharedRuleState state = (UnsharedRuleState)BadFreeFunctionDetector.this.getState();
          PathSimulationState simulationState = state.getSimulationState();
          // Every region holding the freed value is affected, so a free through an alias still
          // marks the parameter's fake region.
          final Collection<Region> referringRegions = simulationState.getReferringRegions( simulationState.getValue( region ) );
          state._released.addAll( UCollection.intersection( referringRegions, state._shared._fakeRegions ) );
          // Regions referring to the freed value stop being tracked on this path.
          BadFreeFunctionDetector.this.getState().getDefaultTrackedSet().removeAll( referringRegions );
        }
      }, element, getState() );
      return true;
    }
  }

}
