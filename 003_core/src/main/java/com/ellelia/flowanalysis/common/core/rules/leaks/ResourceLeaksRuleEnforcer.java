/*
 * Checks flow paths for resource leaks using forward symbolic simulation. A call matched by an
 * open-resource model (or, in memory mode, an allocation) starts tracking, and the opened region
 * goes into tracked sets held by the per-path ResourceLeaksRuleState. Detectors then watch copies,
 * assignments, removals and close calls, and report when a lost region passes
 * UTracked.containsOnly against the default tracked set, or when a path ends and the termination
 * policy asks for it. Store matchers, passed through BinaryMethodsExecutionMode, decide which
 * calls count as storing a resource. The rule state writes the open descriptor, memory flag and
 * close matcher into enforcer fields, which detectors and message methods read later.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationStateTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationStateTraverserVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.AbstractMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.StoreMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.RegionReferencesDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.MultiAspectModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.StoreModelInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Subclasses pick one of the three protected constructors. Tracked sets sit in a list whose
 * positions follow getTrackedSetsKeys: 0 for tracked variables, 1 for heap regions and 2 for
 * classes holding references to the tracked region.
 */
public abstract class ResourceLeaksRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Store matcher handed to both BinaryMethodsExecutionMode instances. The private constructor
   * builds it once from the store model streams, or uses FALSE_MATCHER when there are none. It may
   * then be wrapped by customizeStoreMatcher, StoreMethodCallMatcher or the pattern-name matcher.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _storeMatcher;
  /**
   * Holds _ANY_METHOD_DESCRIPTOR when third-party methods are configured to store any resource,
   * otherwise _EMPTY_METHOD_DESCRIPTOR. It is passed alongside _storeMatcher as the default store
   * descriptor.
   */
  private final ModelMethodDescriptor _defaultStoreMethodDescriptor;
  private final BinaryMethodsExecutionMode _binaryMethodsExecutionMode;
  private final ResourceParameters _parameters;

  /**
   * Open-resource matcher that createSuspiciousPointMatcher hands to every open matcher this
   * enforcer builds. Each protected constructor sets it, directly or by delegation.
   */
  private IMethodCallMatcher<MultiAspectModelDescriptor> _openResourceMatcher = null;
  private MethodCallMatcher<ResourceMethodDescriptor> _resourceStatusModeler = null;
  /**
   * OR of the open and status matchers. customizeStoreMatcher reads it at match time, so assigning
   * it after the private constructor has wrapped the store matcher still takes effect.
   */
  private IMethodCallMatcher<MultiAspectModelDescriptor> _compositeResourceMatcher = null;
  /**
   * Stays null after the second and third constructors until setResourceOpenDescriptor installs
   * the descriptor's close matcher. ResourceLeaksDetector and customizeStoreMatcher both test for
   * null before using it.
   */
  private IMethodCallMatcher<MultiAspectModelDescriptor> _closeResourceMatcher = null;
  /**
   * Open descriptor of the tracked resource, written by
   * ResourceLeaksRuleState.setResourceOpenDescriptor onto this enforcer, so every rule state it
   * creates shares it. While it is null, messages fall back to the rule descriptor and parameters,
   * and sameApi accepts only null.
   */
  private ResourceMethodDescriptor _descriptor = null;
  /**
   * When true, shouldCheckRegionRemove returns false. Overwrites, copies and casts then never
   * report a lost resource or change tracking; only region removals still check for a loss.
   */
  private boolean _isMemory = false;
  /**
   * Set only by the constructor taking maxPenalty. The other constructors leave it at the Java
   * default of 0, which getMaxPenalty then returns.
   */
  private int _maxPenalty;

  /**
   * Copied from ResourceParameters.doFieldsStoreResource. When true, field definitions feed the
   * container-classes tracked set, and a non-empty set stops checkResourceLost from reporting.
   */
  private final boolean _fieldsStoreResources;

  /**
   * Indices into getTrackedSetsArrayList; they must match the positions of the keys returned by
   * getTrackedSetsKeys.
   */
  private static final int _HEAP_TRACKED_SET = 1;
  private static final int _CONTAINER_CLASSES_TRACKED_SET = 2;
  private static final String _TRACKED_SET_FOR_CONTAINER_CLASSES_NAME = "Classes containing references to the tracked region";

  /**
   * Builds every matcher from the model builder. The open matcher needs OPEN_RESOURCE_MODEL plus
   * RESOURCE_HEAP_METHOD_MODEL, with FORCEANALYSIS_METHOD as a property. The close matcher needs
   * CLOSE_RESOURCE_MODEL plus the heap aspect, and the status matcher the is-opened and is-closed
   * aspects. Store models come only from UIO.EMPTY_MODEL_STREAMS.
   */
  protected ResourceLeaksRuleEnforcer( IModelersBuilder modelBuilder,
                                       ResourceParameters parameters, ParameterizableMap ruleParameters )
  {
    this( parameters, UIO.EMPTY_MODEL_STREAMS, ruleParameters );
    final ModelAspectId[] aOpenResourceAspects = { ModelAspectId.OPEN_RESOURCE_MODEL,
        ModelAspectId.RESOURCE_HEAP_METHOD_MODEL };
    final ModelAspectId[] aCloseResourceAspects = { ModelAspectId.CLOSE_RESOURCE_MODEL,
        ModelAspectId.RESOURCE_HEAP_METHOD_MODEL };
    @SuppressWarnings("unchecked")
    AbstractMethodMatcher<MultiAspectModelDescriptor> closeResourceMethodMatcher = UModels
        .getMultiAspectModeler( modelBuilder, aCloseResourceAspects,
                                new ModelAspectId[0] );
    AbstractMethodMatcher<ResourceMethodDescriptor> resourceStatusMethodMatcher = UModels
        .getModeler( modelBuilder, new ModelAspectId[] { ModelAspectId.ISOPENED_RESOURCE_MODEL,
            ModelAspectId.ISCLOSED_RESOURCE_MODEL } );
    final ModelAspectId[] aProperties = { ModelAspectId.FORCEANALYSIS_METHOD };
    AbstractMethodMatcher<MultiAspectModelDescriptor> multiAspectModeler = UModels
        .getMultiAspectModeler( modelBuilder, aOpenResourceAspects, aProperties );
    _openResourceMatcher = new MethodCallMatcher<>( multiAspectModeler );
    _closeResourceMatcher = new MethodCallMatcher<>( closeResourceMethodMatcher );
    _resourceStatusModeler = new MethodCallMatcher<>( resourceStatusMethodMatcher );
    // The raw cast lets CompositeOrMethodMatcher combine two matchers whose descriptor types
    // differ.
    _compositeResourceMatcher = new MethodCallMatcher<>( CompositeOrMethodMatcher.create( multiAspectModeler,
                                                                                          (AbstractMethodMatcher) resourceStatusMethodMatcher ) );
  }

  /**
   * Takes the open matcher ready-made and adds CHECK_RESOURCE_MODEL to the status aspects. No
   * close matcher is built here, so _closeResourceMatcher stays null until a rule state sets an
   * open descriptor that has one.
   */
  protected ResourceLeaksRuleEnforcer( AbstractMethodMatcher openResourceMethodMatcher,
                                       IModelersBuilder modelBuilder, ResourceParameters parameters,
                                       InputStream[] storeModelStreams,
                                       ParameterizableMap ruleParameters )
  {
    this( parameters, storeModelStreams, ruleParameters );
    AbstractMethodMatcher<ResourceMethodDescriptor> resourceStatusMethodMatcher = UModels
        .getModeler( modelBuilder, new ModelAspectId[] { ModelAspectId.ISOPENED_RESOURCE_MODEL,
            ModelAspectId.ISCLOSED_RESOURCE_MODEL, ModelAspectId.CHECK_RESOURCE_MODEL } );
    _openResourceMatcher = new MethodCallMatcher<>( openResourceMethodMatcher );
    _resourceStatusModeler = new MethodCallMatcher<>( resourceStatusMethodMatcher );
    _compositeResourceMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>( CompositeOrMethodMatcher.create( openResourceMethodMatcher,
                                                                                                                   resourceStatusMethodMatcher ) );
  }

  /**
   * Same as the previous constructor, then records the penalty that getMaxPenalty returns.
   */
  protected ResourceLeaksRuleEnforcer( AbstractMethodMatcher openResourceMethodMatcher,
                                       IModelersBuilder modelBuilder, ResourceParameters parameters,
                                       InputStream[] storeModelStreams,
                                       ParameterizableMap ruleParameters, int maxPenalty )
  {
    this( openResourceMethodMatcher, modelBuilder, parameters, storeModelStreams,
          ruleParameters );
    _maxPenalty = maxPenalty;
  }

  /**
   * Shared setup that every other constructor runs first. It picks the store matcher and default
   * store descriptor from the parameters, then fixes both into the detector's
   * BinaryMethodsExecutionMode. The matcher fields assigned by the callers are still null while
   * this runs.
   */
  private ResourceLeaksRuleEnforcer( ResourceParameters parameters,
                                     InputStream[] storeModelStreams,
                                     ParameterizableMap ruleParameters )
  {
    super( ruleParameters );
    _parameters = parameters;
    IMethodCallMatcher<ModelMethodDescriptor> storeMatcher;
    if( storeModelStreams.length != 0 ) {
      storeMatcher = new MethodCallMatcher<>( UModels
          .getModeler( UModels.buildModel( storeModelStreams,
                                           new StoreModelInterpreter() ),
                       ModelAspectId.STORE_RESOURCE_MODEL, null ) );
    }
    else {
      storeMatcher = IMethodCallMatcher.FALSE_MATCHER;
    }
    // When third-party methods store any resource, the matcher is wrapped so open, status and
    // close calls are answered with the empty descriptor instead of null. The rule parameters
    // below are then not read.
    if( parameters.isThirdPartyMethodsStoreAny() ) {
      _defaultStoreMethodDescriptor = _ANY_METHOD_DESCRIPTOR;
      storeMatcher = customizeStoreMatcher( storeMatcher );
    }
    else {
      _defaultStoreMethodDescriptor = _EMPTY_METHOD_DESCRIPTOR;
      {
        // A missing parameter counts as false. Both options may apply, in which case the pattern
        // matcher wraps the StoreMethodCallMatcher.
        Boolean param = ruleParameters.getBooleanValue( "nonMemberMethodsStoreResource" );
        if( param != null && param ) {
          storeMatcher = new StoreMethodCallMatcher( storeMatcher );
        }
      }
      {
        Boolean param = ruleParameters.getBooleanValue( "patternNameMethodsStore" );
        if( param != null && param ) {
          storeMatcher = getPatternNameMatcher( storeMatcher,
                                                ruleParameters.getStringValue( "patternName" ) );
        }
      }
    }
    _storeMatcher = storeMatcher;
    // Mode used by the detectors. The completion listener builds its own, with null in place of
    // Boolean.FALSE and the same matcher and descriptor.
    _binaryMethodsExecutionMode = new BinaryMethodsExecutionMode( Boolean.FALSE,
                                                                  _storeMatcher,
                                                                  _defaultStoreMethodDescriptor,
                                                                  true );
    _fieldsStoreResources = parameters.doFieldsStoreResource();
  }

  /**
   * Any method-call path element is a candidate. A simple assignment is one only when its right
   * side is an AllocationExpression, and every other element kind returns false.
   */
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pathElement ) {
    if( pathElement instanceof MethodCallPathElement ) {
      return true;
    }
    else if( pathElement instanceof ISimpleAssignment ) {
      return ((ISimpleAssignment)pathElement)
          .getDefiningExpression() instanceof AllocationExpression;
    }
    return false;
  }

  @Override
  protected RuleState createRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
    return new ResourceLeaksRuleState( path, trackedSetFactory );
  }

  /**
   * Always true here, so createCompletionRuleListener takes its first branch unless a subclass
   * overrides this.
   */
  public boolean dontConsiderStoringOfResourcesToFields() {
    return true;
  }

  @Override
  public RuleListener createCompletionRuleListener( RuleState ruleState ) {
    if( dontConsiderStoringOfResourcesToFields() ) {
      return new RuleListener.EmptyRuleListener( ruleState,
          new BinaryMethodsExecutionMode( null, _storeMatcher, _defaultStoreMethodDescriptor,
                                          true ) );
    }
    else {
      // Creates the field-reachability validator before the listener runs, so
      // testFieldsReachabilityIfNecessary and postSimulateFieldsReachabilityTest act on this state
      // rather than doing nothing.
      if( ruleState instanceof ResourceLeaksRuleState ) {
        ((ResourceLeaksRuleState)ruleState).initVerificationForFieldsStoringResources();
      }
      return new RuleListener.EmptyRuleListener( ruleState,
          new BinaryMethodsExecutionMode( null, _storeMatcher, _defaultStoreMethodDescriptor,
                                          true ) )
      {
        // Runs the validator on the element before simulation, so an overwritten field's old
        // reference is handled before the state changes.
        @Override
        @SuppressWarnings("rawtypes")
        public boolean preSimulation( IPathElement pathElement ) {
          RuleState state = getState();
          if( state instanceof ResourceLeaksRuleState ) {
            ((ResourceLeaksRuleState)getState()).testFieldsReachabilityIfNecessary( pathElement );
          }
          return super.preSimulation( pathElement );
        }

        // Re-creates the references the validator scheduled in preSimulation; super.postSimulation
        // is not called here.
        @Override
        @SuppressWarnings("rawtypes")
        public void postSimulation( IPathElement pathElement )
        {
          RuleState state = getState();
          if( state instanceof ResourceLeaksRuleState ) {
            ((ResourceLeaksRuleState)getState()).postSimulateFieldsReachabilityTest();
          }
        }

      };
    }
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return new PathBuilderListener() {

      @Override
      public void pathFinished( FinishedFlowPath path ) {
        ResourceLeaksRuleState state = (ResourceLeaksRuleState)path.getFlowPath().getState();
        FollowingElementsBuilder.FinishedPathIndicator finishingIndicator = path.getFinishingIndicator();
        // && binds tighter than ||, so this means (indicator present and isApplicationTermination)
        // or pathEndsInsideEntryPoint. A null indicator can still count as application termination
        // through the entry-point test.
        final boolean bApplicationTermination = finishingIndicator != null &&
            isApplicationTermination( finishingIndicator ) ||
            pathEndsInsideEntryPoint( path.getFlowPath() );
        boolean bViolation;
        // A thread terminator is decided by shouldReportOnThreadTerminator alone, which is true by
        // default. Otherwise an application termination is reported only when the descriptor or
        // parameters allow it, and an ordinary end gives shouldReportViolationWhenSearchFinished,
        // which is false by default.
        if( finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR ) {
          bViolation = shouldReportOnThreadTerminator();
        }
        else {
          bViolation = bApplicationTermination ?
              !dontReportLeakAtApplicationTermination() :
              shouldReportViolationWhenSearchFinished();
        }
        if( bViolation ) {
          state.getRuleListener().violate( path, ResourceLeaksRuleEnforcer.this,
                                           getErrorMessagePattern() );
        }
      }

    };
  }

  /**
   * Presents a violation through the regions referring to the tracked ones, and takes its messages
   * from the path's rule state.
   */
  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new ResourceLeaksPresentationProvider( violation ) {

      @Override
      protected RegionReferencesDumper getRegionRefsDumper( AbstractSimulationState simulationState )
      {
        return new RegionReferencesDumper(
            new ReferenceCollector( simulationState, null ) {
              @Override
              public References getReferencesForRegion( Region initRegion ) {
                References references = super.getReferencesForRegion( initRegion );
                // A structure with no references of its own is shown through references to its
                // first field. When getFirstFieldRegion gives null, the empty result stands.
                if( references.isEmpty() && initRegion instanceof StructureRegion ) {
                  Region firstField = ((StructureRegion)initRegion).getFirstFieldRegion();
                  if( firstField != null ) {
                    return References.asReferences( getReferencesCollection( firstField ) );
                  }
                }
                return references;
              }
            }, getReferenceDumper() );
      }

      @Override
      protected Collection<Region> getRegionsForPresentation(
          Collection<Region> trackedRegions,
          AbstractSimulationState simulationState )
      {
        // Replaces each tracked resource with the regions referring to it, such as a variable
        // holding its reference. If no tracked region has any referrer, the tracked regions are
        // shown as they are.
        Collection<Region> references = new ArrayList<>();
        for( Iterator<Region> it = trackedRegions.iterator(); it.hasNext(); ) {
          Region resource = it.next();
          references
              .addAll( USimulationStateReading.getReferringRegions( simulationState, resource ) );
        }
        return references.isEmpty() ? trackedRegions : references;
      }

    };
  }

  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return true;
  }

  /**
   * Hook for subclasses; false means a path that simply runs out is not reported.
   */
  protected boolean shouldReportViolationWhenSearchFinished() {
    return false;
  }

  /**
   * Hook for subclasses; true means a path stopped by a thread terminator is reported.
   */
  protected boolean shouldReportOnThreadTerminator() {
    return true;
  }

  @Override
  public boolean usesSlices() {
    return false;
  }

  @Override
  protected int getMaxPenalty() {
    return _maxPenalty;
  }

  /**
   * Only ENCOUNTER_TERMINATOR counts here; subclasses may override.
   */
  protected boolean isApplicationTermination( FollowingElementsBuilder.FinishedPathIndicator finishingIndicator ) {
    return finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_TERMINATOR;
  }

  /**
   * This order fixes the indices in _HEAP_TRACKED_SET and _CONTAINER_CLASSES_TRACKED_SET; the heap
   * set at index 1 has a null key.
   */
  @Override
  protected String[] getTrackedSetsKeys() {
    return new String[] {
        "Tracked variables",
        null,
        _TRACKED_SET_FOR_CONTAINER_CLASSES_NAME,
    };
  }

  static TrackedSet getHeapTrackedSet( RuleState state ) {
    return state.getTrackedSetsArrayList().get( _HEAP_TRACKED_SET );
  }

  static TrackedSet getContainerClassesTrackedSet( RuleState state ) {
    return state.getTrackedSetsArrayList().get( _CONTAINER_CLASSES_TRACKED_SET );
  }

  /**
   * Marks objects whose fields hold a tracked resource. Take a.b.c = x, where x is an lvalue, an
   * allocation or a call, and the region of a.b.c reaches a tracked region. The loop then adds the
   * regions of a.b and a to the container-classes set. Any other defined variable is ignored.
   */
  @SuppressWarnings("rawtypes")
  protected void processFieldStoringResource( ISingleDefinition iSingleDefinition,
                                              RuleState ruleState,
                                              ISimulationContext context )
  {
    ILValue variable = iSingleDefinition.getDefinedVariable();
    if( variable instanceof FieldAccess ) {
      FieldAccess fieldAccess = (FieldAccess)variable;
      IExpression definingExpression = iSingleDefinition.getDefiningExpression();
      ISimpleExpression[] values = definingExpression.getValues();
      // Only the first value is tested for being an lvalue. An empty values array with any other
      // expression kind skips the test.
      boolean shouldTestReachability = (values.length > 0 && values[0] instanceof ILValue) ||
          definingExpression instanceof AllocationExpression ||
          definingExpression instanceof IMethodCall;
      if( shouldTestReachability ) {
        Region region = USimulationState.getRegion( context, variable );
        if( UTracked.isTrackedReachable( region, ruleState.getDefaultTrackedSet(), ruleState ) ) {
          // Ends when the parent is not itself a FieldAccess, so the outermost object is the last
          // one added.
          while( fieldAccess != null ) {
            ILValue currentObject = fieldAccess.getParent();
            Region regionToAdd = USimulationState.getRegion( context, currentObject );
            getContainerClassesTrackedSet( ruleState ).add( regionToAdd );
            if( currentObject instanceof FieldAccess ) {
              fieldAccess = (FieldAccess)currentObject;
            }
            else {
              fieldAccess = null;
            }
          }
        }
      }
    }
  }

  /**
   * Uses the heap-method aspect of the call's descriptor and returns the first region it affects
   * among the parameters and this. Returns null when the descriptor has no such aspect or no
   * region is affected.
   */
  static Region getHeapRegion( IMethodCall methodCall, MultiAspectModelDescriptor descriptor,
                               RuleState state )
  {
    IMethodDescriptor heapDescriptor = descriptor
        .getMethodDescriptor( ModelAspectId.RESOURCE_HEAP_METHOD_MODEL );
    if( heapDescriptor != null ) {
      Collection<Region> heapRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER
          .getAffectedRegions( methodCall, heapDescriptor, state.getSimulationContext() );
      if( !heapRegions.isEmpty() ) {
        return heapRegions.iterator().next();
      }
    }
    return null;
  }

  /**
   * Final, so every path uses the constructor-built _openResourceMatcher; subclasses customise
   * through createOpenResourceMatcher instead.
   */
  @Override
  protected final SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return createOpenResourceMatcher( state, _openResourceMatcher );
  }

  protected OpenResourceMethodMatcher createOpenResourceMatcher( RuleState state,
                                                                 IMethodCallMatcher<MultiAspectModelDescriptor> resourceMatcher )
  {
    // In memory mode, each simple assignment is passed after simulation to
    // UResourceLeaks.matchNewOperator with the memory descriptor, before the usual open-matcher
    // post-processing.
    if( _parameters.shouldProcessMemoryResource() ) {
      return new OpenGenericResourceMethodMatcher( state, resourceMatcher )
      {
        @Override
        public void postSimulation( IPathElement aPathElement ) {
          if( aPathElement instanceof ISimpleAssignment ) {
            UResourceLeaks.matchNewOperator( (ISimpleAssignment)aPathElement,
                                             (ResourceLeaksRuleState)getState(),
                                             _parameters.getMemoryDescriptor() );
          }
          super.postSimulation( aPathElement );
        }
      };
    }
    else {
      return new OpenGenericResourceMethodMatcher( state, resourceMatcher );
    }
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    // The memory detector is chosen only when memory processing is on and sameApi accepts the
    // memory descriptor. While _descriptor is still null, that requires the memory descriptor
    // itself to be null.
    if( _parameters.shouldProcessMemoryResource() && sameApi( _parameters.getMemoryDescriptor() ) ) {
      return new MemoryLeaksDetector( state );
    }
    else {
      return new ResourceLeaksDetector( state );
    }
  }

  /**
   * True when the method of the path's last element is an entry point and so is every caller in
   * the call graph. allMatch on an empty stream is true, so an entry point with no callers
   * qualifies.
   */
  private boolean pathEndsInsideEntryPoint( FlowPath path ) {
    IModelMethod currentMethod = path.getLastPathElement().getCfgElement().getCfg().getMethod();
    if( !UFlags.isEntryPoint( currentMethod.getFlags() ) ) {
      return false;
    }

    IModelMethod[] methodsCallingCurrentMethod = getPathBuildingEnvironment()
        .getMethodCallGraph().getMethodsCallingMethod( currentMethod );
    return Arrays.asList( methodsCallingCurrentMethod ).stream()
        .map( IModelMethod::getFlags )
        .allMatch( UFlags::isEntryPoint );
  }

  /**
   * Store-aspect descriptors built empty and any. _ANY_METHOD_DESCRIPTOR is also the associated
   * object given to the pattern-name matcher.
   */
  private static final ModelMethodDescriptor _EMPTY_METHOD_DESCRIPTOR = ModelMethodDescriptor
      .createEmptyModelMethodDescriptor( ModelAspectId.STORE_RESOURCE_MODEL );
  private static final ModelMethodDescriptor _ANY_METHOD_DESCRIPTOR = ModelMethodDescriptor
      .createAnyModelMethodDescriptor( ModelAspectId.STORE_RESOURCE_MODEL );

  /**
   * Delegates first. When the wrapped matcher finds nothing, a call matched by the open/status
   * composite or by the close matcher gets _EMPTY_METHOD_DESCRIPTOR rather than null. Both fields
   * are read at call time, so values assigned after construction are used.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> customizeStoreMatcher( IMethodCallMatcher<ModelMethodDescriptor> matcher ) {
    return new AbstractMethodCallMatcher( matcher ) {

      @Override
      public ModelMethodDescriptor getAssociatedObject( IMethodCall aMethodCall,
                                                        IModelMethod aTargetMethod,
                                                        SimulationState aState )
      {
        ModelMethodDescriptor result = super.getAssociatedObject( aMethodCall, aTargetMethod,
                                                                  aState );
        if( result != null ) {
          return result;
        }
        if( _compositeResourceMatcher
            .getAssociatedObject( aMethodCall, aTargetMethod, aState ) != null )
        {
          return _EMPTY_METHOD_DESCRIPTOR;
        }
        if( _closeResourceMatcher != null &&
            _closeResourceMatcher
                .getAssociatedObject( aMethodCall, aTargetMethod, aState ) != null )
        {
          return _EMPTY_METHOD_DESCRIPTOR;
        }
        return null;
      }

    };
  }

  /**
   * When the wrapped matcher finds nothing, the target method's name is tested against the regex.
   * The result is whatever the simple matcher, built with _ANY_METHOD_DESCRIPTOR, associates with
   * that name.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> getPatternNameMatcher(
                                                                           IMethodCallMatcher<ModelMethodDescriptor> matcher,
                                                                           String pattern )
  {
    final ISimpleMatcher<ModelMethodDescriptor> simpleMatcher = UModelMatching
        .createSimpleMatcher( "regex:" + pattern, _ANY_METHOD_DESCRIPTOR );
    return new AbstractMethodCallMatcher( matcher ) {

      @Override
      public ModelMethodDescriptor getAssociatedObject( IMethodCall aMethodCall,
                                                        IModelMethod aTargetMethod,
                                                        SimulationState aState )
      {
        ModelMethodDescriptor result = super.getAssociatedObject( aMethodCall, aTargetMethod,
                                                                  aState );
        if( result == null ) {
          result = simpleMatcher.getAssociatedObject( aTargetMethod.getName() );
        }
        return result;
      }

    };
  }

  /**
   * Both null gives true and exactly one null gives false; otherwise
   * ResourceMethodDescriptor.sameApi decides.
   */
  private boolean sameApi( ResourceMethodDescriptor descriptor ) {
    if( _descriptor != null ) {
      if( descriptor != null ) {
        return _descriptor.sameApi( descriptor );
      }
      return false;
    }
    return descriptor == null;
  }

  private String getTrackedVariablesMessage() {
    if( _descriptor != null ) {
      return _descriptor.getTrackedVariablesMessage();
    }
    return null;
  }

  /**
   * Priority order: the descriptor's own pattern; then its API note joined to the rule's first
   * pattern with ": "; then the rule's first pattern alone.
   */
  private String getErrorMessagePattern() {
    if( _descriptor != null ) {
      String errorMessage = _descriptor.getErrorMessagePattern();
      if( errorMessage != null ) {
        return errorMessage;
      }
      if( _descriptor.getApiNote() != null ) {
        return _descriptor.getApiNote() + ": " + getDescriptor().getErrorMessagePatterns()[0];
      }
    }
    return getDescriptor().getErrorMessagePatterns()[0];
  }

  /**
   * The open descriptor's setting wins; the rule parameters apply only while no descriptor is set.
   */
  private boolean dontReportLeakAtApplicationTermination() {
    if( _descriptor != null ) {
      return _descriptor.dontReportLeakAtApplicationTermination();
    }
    return _parameters.dontReportAtApplicationTermination();
  }

  /**
   * Detector shared by memory and resource modes. It finishes paths that reach fake regions,
   * passes copies and casts on, drops tracking on overwrites and reports losses through
   * checkResourceLost. Subclasses supply the regions each path element closes.
   */
  protected abstract class AbstractResourceLeaksDetector extends ForwardViolationDetector {

    protected AbstractResourceLeaksDetector( RuleState state ) {
      super( state );
      // Sets the guide on the shared path-building environment so that all methods are analysed.
      getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    }

    @SuppressWarnings({ "rawtypes", "unused" })
    @Override
    public Boolean shouldProcessMethodBody() {
      return Boolean.TRUE;
    }

    /**
     * Steps run in this order: fake-region check, field storing, cast copy, and finally the
     * validator re-creating the references scheduled in preSimulation.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void postSimulation( IPathElement pathElement ) {
      final RuleState ruleState = getState();
      SimulationStateTraverser traverser = new SimulationStateTraverser( ruleState
          .getSimulationState(), false, false );
      // Sets FINISH for the path as soon as a fake region is reached from a tracked region;
      // super.visit can stop the descent before this test.
      SimulationStateTraverserVisitor traverserVisitor = new SimulationStateTraverserVisitor() {
        @Override
        public boolean visit( Region region ) {
          if( !super.visit( region ) ) {
            return false;
          }
          if( FakeRegionsFactory.isFake( region ) ) {
            getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
            return false;
          }
          return true;
        }
      };
      ruleState.getDefaultTrackedSet().getContainer().forEach( trackedRegion -> traverser
          .traverse( trackedRegion, traverserVisitor ) );
      if( _fieldsStoreResources && pathElement instanceof ISingleDefinition ) {
        processFieldStoringResource( (ISingleDefinition)pathElement, getState(),
                                     getSimulationContext() );
      }
      if( pathElement instanceof ISingleDefinition ) {
        IExpression expression = ((ISingleDefinition)pathElement).getDefiningExpression();
        // A cast of a single lvalue, as in y = (T)x, is handled like a region copy from x to y.
        // Outside memory mode, y and x go to super.regionCopy only if overwriting y does not
        // itself report a loss.
        if( expression instanceof CastOperatorExpression &&
            ((CastOperatorExpression)expression).getValues().length == 1 &&
            ((CastOperatorExpression)expression).getValues()[0] instanceof ILValue )
        {
          Region target = USimulationStateReading
              .getRegion( getState().getSimulationState(),
                          ((ISingleDefinition)pathElement).getDefinedVariable() );
          Region source = USimulationStateReading
              .getRegion( getState().getSimulationState(),
                          (ILValue)((CastOperatorExpression)expression).getValues()[0] );
          if( shouldCheckRegionRemove( source ) ) {
            if( !checkResourceLost( target ) ) {
              super.regionCopy( source, target );
            }
          }
        }
      }
      ((ResourceLeaksRuleState)getState()).postSimulateFieldsReachabilityTest();
    }

    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      return _binaryMethodsExecutionMode;
    }

    /**
     * Steps run in this order: container-class cleanup at scope end, the validator, then the close
     * check. An element that closes a tracked resource clears every tracked set and returns false
     * instead of delegating to super.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean preSimulation( IPathElement pathElement ) {
      if( _fieldsStoreResources && pathElement instanceof IScopeEnd ) {
        IScopeEnd scopeEnd = (IScopeEnd)pathElement;
        IScopedVariable[] variables = scopeEnd.getScope().getMembers();
        // Regions of variables leaving scope stop counting as containers of the tracked region.
        Arrays.asList( variables ).stream()
            .map( iScopedVariable -> USimulationState
                .getRegion( getState().getSimulationContext(), iScopedVariable ) )
            .forEach( getContainerClassesTrackedSet( getState() )::remove );
      }
      ((ResourceLeaksRuleState)getState()).testFieldsReachabilityIfNecessary( pathElement );
      if( checkResourceClosed( pathElement, getState().getDefaultTrackedSet() ) ) {
        closeResource();
        return false;
      }
      return super.preSimulation( pathElement );
    }

    /**
     * Clears every tracked set, including the heap and container-class sets, which ends tracking
     * on this path.
     */
    protected final void closeResource() {
      getState().getTrackedSetsArrayList().forEach( TrackedSet::clear );
    }

    /**
     * True when any region the element closes is in the given set, or is the offset-0 field of a
     * tracked structure.
     */
    protected boolean checkResourceClosed( IPathElement pathElement, TrackedSet resourceSet ) {
      return getClosableVariables( pathElement ).stream()
          .anyMatch( region -> resourceSet.contains( region ) ||
              closedByFirstField( region ) );
    }

    /**
     * A field at offset 0 of a structure in the default tracked set counts as closing that
     * structure. Fields at other offsets and non-field bindings do not.
     */
    private boolean closedByFirstField( Region regionToClose ) {
      for( SubRegionBinding binding : getState().getSimulationState()
          .getSubRegionBindings( regionToClose ) )
      {
        if( binding instanceof FieldBinding ) {
          FieldBinding fieldBinding = (FieldBinding)binding;
          StructureRegion parent = fieldBinding.getParentRegion();
          if( fieldBinding.getSourceField().getOffset() == 0 &&
              getState().getDefaultTrackedSet().contains( parent ) )
          {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Outside memory mode, a copy overwrites the target, so a loss there is reported and
     * super.regionCopy is skipped; otherwise super runs. In memory mode copies are ignored.
     */
    @Override
    public void regionCopy( Region sourceRegion, Region targetRegion ) {
      if( !shouldCheckRegionRemove( sourceRegion ) ) {
        return;
      }
      if( !checkResourceLost( targetRegion ) ) {
        super.regionCopy( sourceRegion, targetRegion );
      }
    }

    /**
     * Assignments, formula facts and loop facts all overwrite lhsRegion, so each goes through the
     * same report-or-untrack check.
     */
    @Override
    public void regionAssignment( Region lhsRegion, Value rhsValue, RegionAssignmentInfo info ) {
      checkRegionRemove( lhsRegion );
    }

    @Override
    public void formulaFactFound( Region lhsRegion, Formula formula ) {
      checkRegionRemove( lhsRegion );
    }

    @Override
    public void assignmentInLoopFound( Region lhsRegion, UnknownDependencyInLoop fact,
                                       boolean definitely )
    {
      checkRegionRemove( lhsRegion );
    }

    /**
     * Handled exactly as a full removal, before the region is gone.
     */
    @Override
    public void preRegionRemoval( Region region ) {
      regionRemoval( region );
    }

    /**
     * A region through which a tracked region is still reachable is kept, whatever super says.
     */
    @Override
    public boolean canBeRemoved( Region region ) {
      RuleState state = getState();
      return !UTracked.isTrackedReachable( region, state.getDefaultTrackedSet(), state ) &&
          super.canBeRemoved( region );
    }

    /**
     * A reported loss skips both super and the cycle check. Otherwise the last remaining tracked
     * region is tested for being held only inside a reference cycle.
     */
    @Override
    public void regionRemoval( Region region ) {
      if( !checkResourceLost( region ) ) {
        super.regionRemoval( region );
        checkLastRegion( region );
      }
    }

    protected abstract Collection<Region> getClosableVariables( IPathElement pathElement );

    /**
     * Outside memory mode, an overwritten region either reports the loss or is simply dropped from
     * the default tracked set.
     */
    private void checkRegionRemove( Region region ) {
      if( shouldCheckRegionRemove( region ) ) {
        if( !checkResourceLost( region ) ) {
          RuleState state = getState();
          TrackedSet defaultTrackedSet = state.getDefaultTrackedSet();
          defaultTrackedSet.remove( region );
        }
      }
    }

    private boolean shouldCheckRegionRemove( Region region ) {
      return !_isMemory;
    }

    /**
     * Applies only when exactly one region is tracked. A tracked scalar that holds a value is its
     * own holder. Otherwise its reference must have exactly one referrer besides the removed
     * region. If that holder lies in a cycle, the tracked region is removed as well, which can
     * report the leak.
     */
    private void checkLastRegion( Region removedRegion ) {
      RuleState ruleState = getState();
      TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
      if( defaultTrackedSet.getSnapshotSet().size() != 1 ) {
        return;
      }
      Region trackedRegion = defaultTrackedSet.iterator().next();
      AbstractSimulationState state = ruleState.getSimulationState();
      Value reference = state.getValue( trackedRegion );
      Region referenceToResource;
      if( reference == null ) {
        reference = state.getReference( trackedRegion );
        if( reference == null ) {
          return;
        }
        Collection<Region> referencesToResource = new ArrayList<>( state
            .getReferringRegions( reference ) );
        referencesToResource.remove( removedRegion );
        if( referencesToResource.size() != 1 ) {
          return;
        }
        referenceToResource = referencesToResource.iterator().next();
      }
      else {
        referenceToResource = trackedRegion;
      }
      if( isDependencyCycleDetected( removedRegion, referenceToResource, state, reference ) ) {
        regionRemoval( trackedRegion );
      }
    }

    /**
     * Follows the holder to its containing structure P, then to P's only other referrer, then to
     * that referrer's structure Q. It finds a cycle when Q's reference equals reference. Example:
     * tracked T held by P.f, with P referred to only by T.g, gives Q = T. A non-field binding, or
     * a referrer count other than one, returns false. The inner loop decides on its first binding.
     */
    private boolean isDependencyCycleDetected( Region removedRegion,
                                               Region referenceToResource,
                                               AbstractSimulationState state,
                                               Value reference )
    {
      for( SubRegionBinding binding : state.getSubRegionBindings( referenceToResource ) ) {
        if( !(binding instanceof FieldBinding) ) {
          return false;
        }
        StructureRegion parentRegion = ((FieldBinding)binding).getParentRegion();
        Collection<Region> referringToParent = new ArrayList<>( state
            .getReferringRegions( state.getReference( parentRegion ) ) );
        referringToParent.remove( removedRegion );
        if( referringToParent.size() != 1 ) {
          return false;
        }
        Region r2Field = referringToParent.iterator().next();
        for( SubRegionBinding r2FieldBinding : state.getSubRegionBindings( r2Field ) ) {
          if( !(r2FieldBinding instanceof FieldBinding) ) {
            return false;
          }
          StructureRegion r2ParentRegion = (StructureRegion)r2FieldBinding.getContainingRegion();
          Value r2Value = state.getReference( r2ParentRegion );
          Collection<Region> r2ReferringToParent = new ArrayList<>( state
              .getReferringRegions( r2Value ) );
          r2ReferringToParent.remove( removedRegion );
          if( r2ReferringToParent.size() != 1 ) {
            return false;
          }
          return reference.equals( r2Value );
        }
      }
      return false;
    }

    /**
     * Reports a loss and returns true only when several conditions hold. No violation exists yet,
     * the region passes UTracked.containsOnly against the default tracked set, and, if fields
     * store resources, the container set is empty. If leaks at application termination are not
     * reported and the path is inside an entry point, the end-of-method tests below can return
     * false first.
     */
    private boolean checkResourceLost( Region region ) {
      if( hasViolation() ) {
        return false;
      }
      ResourceLeaksRuleState ruleState = (ResourceLeaksRuleState)getState();
      FlowPath path = ruleState.getPath();
      if( dontReportLeakAtApplicationTermination() && pathEndsInsideEntryPoint( path ) ) {
        // Walks back over trailing scope ends from the last element. A return found among them
        // gives false; any other element stops the walk.
        for( IFlowPathElementPointer currentPathElementPointer = path
            .getLastElementPointer(); currentPathElementPointer.hasPrevious(); ) {
          IPathElement pathElement = currentPathElementPointer.getPathElement();
          if( pathElement instanceof IReturnStatement ) {
            return false;
          }
          else if( pathElement instanceof IScopeEnd ) {
            currentPathElementPointer = currentPathElementPointer.getPrevious();
          }
          else {
            break;
          }
        }
        IControlFlowElement latestCfgElement = path.getLastPathElement().getCfgElement();
        // Follows single scope-end successors forward. Reaching an element with no successors
        // gives false, while a branch or any other successor falls through to the normal check.
        while( true ) {
          IControlFlowElement[] nexts = latestCfgElement.getPossibleNextFlowElements();
          if( nexts.length == 1 && nexts[0] instanceof IScopeEnd ) {
            latestCfgElement = nexts[0];
          }
          else {
            if( nexts.length == 0 ) {
              return false;
            }
            else {
              break;
            }
          }
        }
      }
      if( UTracked.containsOnly( region, ruleState.getDefaultTrackedSet() ) &&
          (!_fieldsStoreResources ||
          getContainerClassesTrackedSet( ruleState ).isEmpty()) )
      {
        onResourceLost( region );
        return true;
      }
      else {
        return false;
      }
    }

    /**
     * Hook for subclasses; by default it reports at the current point with this enforcer's message
     * pattern.
     */
    protected void onResourceLost( Region region ) {
      violate( region, ResourceLeaksRuleEnforcer.this, getErrorMessagePattern() );
    }

  };

  /**
   * Tracks allocated memory. A matching deallocation closes it, and removing a region that a
   * tracked reference points to finishes the path.
   */
  private final class MemoryLeaksDetector extends AbstractResourceLeaksDetector {

    MemoryLeaksDetector( RuleState state ) {
      super( state );
    }

    @Override
    public void regionRemoval( Region region ) {
      // Finish the path when the removed region is the target of a tracked reference.
      if( !hasViolation() ) {
        RuleState ruleState = getState();
        TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
        for( Region trackedRegion : defaultTrackedSet ) {
          if( region.equals( USimulationStateReading
              .getReferenceTarget( getState().getSimulationState(), trackedRegion ) ) )
          {
            getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
            return;
          }
        }
      }
      super.regionRemoval( region );
    }

    /**
     * A resource opened through a method whose name ends in "new[]" sets the state's array flag.
     * After that, only an array deallocation closes it, and a non-array deallocation closes only
     * non-array allocations. The closed region is the target of the deallocated lvalue's
     * reference.
     */
    @Override
    protected Collection<Region> getClosableVariables( IPathElement pathElement ) {
      if( pathElement instanceof IDeallocation ) {
        IDeallocation deallocation = (IDeallocation)pathElement;
        ResourceLeaksRuleState state = (ResourceLeaksRuleState)getState();
        // flag 8 marks an array deallocation
        if( UControlFlowElement.checkFlag( deallocation, UCfeFlags.DEALLOCATION_ARRAY ) == state.isArray() ) {
          ITyped object = deallocation.getDeallocatedObject();
          if( object instanceof ILValue ) {
            Region reference = getRegion( (ILValue)object );
            if( reference != null ) {
              return Collections.singleton( USimulationStateReading.getReferenceTarget( state
                  .getSimulationState(), reference ) );
            }
          }
        }
      }
      return Collections.emptyList();
    }

    /**
     * Deallocating a tracked region clears every tracked set directly, without the
     * closable-variable lookup.
     */
    @Override
    public void deallocation( Region region ) {
      TrackedSet trackedSet = getState().getDefaultTrackedSet();
      if( trackedSet.contains( region ) ) {
        closeResource();
      }
    }

  }

  /**
   * Tracks modelled resources. Entering a call matched by the close model closes one, and a status
   * call on a tracked resource gets a constant result.
   */
  protected class ResourceLeaksDetector extends AbstractResourceLeaksDetector {

    protected ResourceLeaksDetector( RuleState state ) {
      super( state );
    }

    /**
     * Final. After the shared processing, a method exit matched by a status model of the same API
     * sets the call's result for a tracked resource.
     */
    @Override
    public final void postSimulation( IPathElement pathElement ) {
      super.postSimulation( pathElement );
      if( pathElement instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)pathElement;
        IMethodCall methodCall = methodExit.getMethodCall();
        ResourceLeaksRuleState state = (ResourceLeaksRuleState)getState();
        ResourceMethodDescriptor descriptor = _resourceStatusModeler
            .getAssociatedObject( methodCall, methodExit.getTargetMethod(),
                                  state.getSimulationState() );
        if( descriptor != null && sameApi( descriptor ) ) {
          processResourceStatus( methodExit, descriptor );
        }
      }
    }

    /**
     * Heap regions are checked first. A close that hits one clears the heap set, and preSimulation
     * then clears the rest through closeResource.
     */
    @Override
    protected boolean checkResourceClosed( IPathElement pathElement, TrackedSet resourceSet ) {
      TrackedSet heapTrackedSet = getHeapTrackedSet( getState() );
      if( super.checkResourceClosed( pathElement, heapTrackedSet ) ) {
        heapTrackedSet.clear();
        return true;
      }
      return super.checkResourceClosed( pathElement, resourceSet );
    }

    /**
     * Only method entries can close a resource. The close matcher and the close descriptor are
     * looked up for the call, and the regions it affects are returned. For custom descriptors,
     * every region referring to them, directly or transitively, is added.
     */
    @Override
    protected Collection<Region> getClosableVariables( IPathElement pathElement ) {
      if( !(pathElement instanceof MethodEntering) ) {
        return Collections.emptyList();
      }
      MethodEntering methodEntering = (MethodEntering)pathElement;
      ResourceLeaksRuleState state = (ResourceLeaksRuleState)getState();
      SimulationState simulationState = state.getSimulationState();
      IMethodCall methodCall = methodEntering.getMethodCall();
      if( _closeResourceMatcher == null ) {
        return Collections.emptyList();
      }
      MultiAspectModelDescriptor methodDescriptor = _closeResourceMatcher
          .getAssociatedObject( methodCall, methodEntering.getTargetMethod(),
                                simulationState );
      if( methodDescriptor == null ) {
        return Collections.emptyList();
      }
      ResourceMethodDescriptor closeDescriptor = getCloseDescriptor( methodCall,
                                                                     methodDescriptor );
      if( closeDescriptor == null ) {
        return Collections.emptyList();
      }
      Collection<Region> affectedRegions = UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegions(
          methodCall,
          closeDescriptor, state.getSimulationContext() );
      if( closeDescriptor.isCustom() ) {
        LinkedHashSet<Region> affectedRegionsWithTargets = new LinkedHashSet<>( affectedRegions );
        for( Iterator<Region> it = affectedRegions.iterator(); it.hasNext(); ) {
          Region closableVariable = it.next();
          addReferringRegionsRecurrently( affectedRegionsWithTargets, closableVariable,
                                          simulationState );
        }
        affectedRegions = affectedRegionsWithTargets;
      }
      return affectedRegions;
    }

    /**
     * Recurses only when addAll changed the result, so each level adds at least one region and
     * cycles in the reference graph still end.
     */
    private void addReferringRegionsRecurrently(
                                                 Collection<Region> result,
                                                 Region region,
                                                 SimulationState state )
    {
      Collection<Region> references = USimulationStateReading
          .getReferringRegions( state, region );
      if( result.addAll( references ) ) {
        for( Iterator<Region> it = references.iterator(); it.hasNext(); ) {
          Region reference = it.next();
          addReferringRegionsRecurrently( result, reference, state );
        }
      }
    }

    /**
     * If the call has a heap region, the close aspect applies only when that region is in the heap
     * tracked set. Without a heap region it always applies.
     */
    private ResourceMethodDescriptor getCloseDescriptor( IMethodCall methodCall,
                                                         MultiAspectModelDescriptor methodDescriptor )
    {
      RuleState state = getState();
      Region heapRegion = getHeapRegion( methodCall, methodDescriptor, state );
      if( heapRegion == null || getHeapTrackedSet( state ).contains( heapRegion ) ) {
        return (ResourceMethodDescriptor)
               methodDescriptor.getMethodDescriptor( ModelAspectId.CLOSE_RESOURCE_MODEL );
      }
      else {
        return null;
      }
    }

    /**
     * A status call with a result variable and one tracked affected resource has its result set to
     * the status constant. More than one affected resource throws, and none leaves the result
     * unchanged.
     */
    private void processResourceStatus( MethodExit returnElement,
                                        ModelMethodDescriptor modelDescriptor )
    {
      ILValue returnedVariable = returnElement.getDefinedVariable();
      if( returnedVariable == null ) {
        return;
      }
      IMethodCall methodCall = returnElement.getMethodCall();
      RuleState state = getState();
      Collection<Region> affectedReferences = UResourceLeaks.RESOURCES_TRAVERSER
          .getAffectedRegions( methodCall, modelDescriptor, state.getSimulationContext() );
      if( affectedReferences.size() > 1 ) {
        throw new IllegalArgumentException( "More than one resource for status method" );
      }
      if( affectedReferences.isEmpty() ) {
        return;
      }
      Region heapRegion = affectedReferences.iterator().next();
      if( state.getDefaultTrackedSet().contains( heapRegion ) ) {
        SimulationState simulationState = state.getSimulationState();
        Region returnedVariableRegion = USimulationState
            .getRegionNoListening( state.getSimulationContext(), returnedVariable );
        simulationState.setValue( returnedVariableRegion, getStatusConstant( modelDescriptor ) );
      }
    }

    /**
     * CHECK_RESOURCE_MODEL gives the descriptor's value for an open resource. Other aspects give a
     * boolean that is true for ISOPENED and false otherwise, for example false for an is-closed
     * call.
     */
    private Constant getStatusConstant( ModelMethodDescriptor modelDescriptor ) {
      if( ModelAspectId.CHECK_RESOURCE_MODEL.equals( modelDescriptor.getModelAspectId() ) ) {
        ResourceMethodDescriptor desc = (ResourceMethodDescriptor)modelDescriptor;
        return UConstant.get( desc.getReturnedValueWhenResourceIsOpen(),
                              getState().getLanguageDialect() );
      }
      else {
        return UConstant.get(
                              ModelAspectId.ISOPENED_RESOURCE_MODEL.equals( modelDescriptor
                                  .getModelAspectId() ),
                              getState().getLanguageDialect() );
      }
    }

  }

  /**
   * Open matcher that also drives the field-reachability validator and records array and heap
   * details when a resource opens.
   */
  private class OpenGenericResourceMethodMatcher extends OpenResourceMethodMatcher {

    OpenGenericResourceMethodMatcher( RuleState ruleState,
                                      IMethodCallMatcher<MultiAspectModelDescriptor> openMatcher )
    {
      super( ruleState, openMatcher );
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean preSimulation( IPathElement pathElement ) {
      ((ResourceLeaksRuleState)getState()).testFieldsReachabilityIfNecessary( pathElement );
      return super.preSimulation( pathElement );
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void postSimulation( IPathElement pathElement ) {
      // After super and the validator, a definition may add container classes when fields store
      // resources.
      super.postSimulation( pathElement );
      ((ResourceLeaksRuleState)getState()).postSimulateFieldsReachabilityTest();
      if( _fieldsStoreResources && pathElement instanceof ISingleDefinition ) {
        processFieldStoringResource( (ISingleDefinition)pathElement, getState(),
                                     getSimulationContext() );
      }
    }

    /**
     * Sets the array flag for target methods whose name ends with "new[]" and adds the heap-aspect
     * region to the heap set. When fields store resources, it also treats the call as a definition
     * that may put the resource into a field.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected void onResourceOpened( IMethodCall methodCall,
                                     MultiAspectModelDescriptor descriptor,
                                     RuleState ruleState )
    {
      if( methodCall.getTargetMethod().getName().endsWith( "new[]" ) ) {
        ((ResourceLeaksRuleState)ruleState).setArray( true );
      }
      Region heapRegion = getHeapRegion( methodCall, descriptor, ruleState );
      if( heapRegion != null ) {
        getHeapTrackedSet( ruleState ).add( heapRegion );
      }
      if( _fieldsStoreResources ) {
        processFieldStoringResource( methodCall, getState(), getSimulationContext() );
      }
    }

  }

  /**
   * Per-path rule state with an array flag and an optional field-reachability validator; the open
   * descriptor itself is stored on the enclosing enforcer.
   */
  protected class ResourceLeaksRuleState extends RuleState {

    private boolean _bArray = false;
    private GlobalVariableAccessibilityValidator _fieldsStoringResourcesVerificator;

    public ResourceLeaksRuleState( FlowPath path,
                                   ITrackedSetFactory trackedSetFactory )
    {
      super( path, trackedSetFactory );
    }

    public boolean isArray() {
      return _bArray;
    }

    void setArray( boolean array ) {
      _bArray = array;
    }

    /**
     * Writes the enforcer's _isMemory, _descriptor and, when present, _closeResourceMatcher, so
     * every state of this enforcer sees the change. descriptor must not be null, because its
     * members are read unconditionally.
     */
    public void setResourceOpenDescriptor( ResourceMethodDescriptor descriptor,
                                           boolean isMemory ) {
      _isMemory = isMemory;
      _descriptor = descriptor;
      AbstractMethodMatcher<MultiAspectModelDescriptor> closeMatcher = descriptor
          .getCloseMatcher();
      if( closeMatcher != null ) {
        _closeResourceMatcher = new MethodCallMatcher<>( closeMatcher );
      }
      setCauseMessage( _descriptor.getCauseMessage() );
      setViolationPointMessage( _descriptor.getPointMessage() );
    }

    /**
     * A null descriptor only clears the memory flag; the previous descriptor and close matcher
     * stay in place.
     */
    public void setResourceOpenDescriptor( ResourceMethodDescriptor descriptor ) {
      if( descriptor != null ) {
        setResourceOpenDescriptor( descriptor, descriptor.isMemory() );
      }
      else {
        _isMemory = false;
      }
    }

    /**
     * Does nothing until initVerificationForFieldsStoringResources has run on this state.
     */
    @SuppressWarnings("rawtypes")
    public void testFieldsReachabilityIfNecessary( IPathElement pathElement ) {
      if( _fieldsStoringResourcesVerificator != null ) {
        _fieldsStoringResourcesVerificator.process( pathElement );
      }
    }

    public void postSimulateFieldsReachabilityTest() {
      if( _fieldsStoringResourcesVerificator != null ) {
        _fieldsStoringResourcesVerificator.addReferencesInPostSimulation();
      }
    }

    /**
     * A second call keeps the existing validator.
     */
    public void initVerificationForFieldsStoringResources() {
      if( _fieldsStoringResourcesVerificator == null ) {
        _fieldsStoringResourcesVerificator = new GlobalVariableAccessibilityValidator( this );
      }
    }

    /**
     * The clone gets its own validator bound to it. getClone carries over the top target region
     * and the outside-referenced sets. Reference counts, overwritten field accesses and pending
     * regions start empty.
     */
    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      ResourceLeaksRuleState clone = (ResourceLeaksRuleState)super.deepClone( clones );
      if( _fieldsStoringResourcesVerificator != null ) {
        clone._fieldsStoringResourcesVerificator = _fieldsStoringResourcesVerificator
            .getClone( clone );
      }
      return clone;
    }

  }

  protected class ResourceLeaksPresentationProvider extends AllReferencesSimulationPresentationProvider {

    ResourceLeaksPresentationProvider( IViolation violation ) {
      super( violation );
    }

    @Override
    public final String getCauseMessage( IViolation violation ) {
      return getRuleState( violation ).getCauseMessage();
    }

    @Override
    public final String getPointMessage( IViolation violation ) {
      return getRuleState( violation ).getViolationPointMessage();
    }

    private ResourceLeaksRuleState getRuleState( IViolation violation ) {
      return (ResourceLeaksRuleState)violation.getPath().getFlowPath().getState();
    }

    @Override
    public final String getTrackedVariablesMessage( IViolation violation ) {
      return ResourceLeaksRuleEnforcer.this.getTrackedVariablesMessage();
    }

  }

  /**
   * Tracks whether an overwritten field belongs to an object reachable from the entry method's
   * target object or parameters. At the first scope start it records those. Before each definition
   * it drops the field's old reference and schedules regions, and after simulation it creates
   * references for them. Reference counts decide when an old reference may be removed.
   */
  @SuppressWarnings("rawtypes")
  private final class GlobalVariableAccessibilityValidator {

    /**
     * Counts the references this validator has created, keyed by reference value.
     */
    private final HashMap<Value, Integer> _referencesCounts;
    /**
     * Target-object region of call-stack frame 0, taken at the path's first scope start.
     */
    private Region _globalTopTargetRegion;
    private final RuleState _state;

    private final HashSet<Value> _valuesReferencedFromOutside;
    private final HashSet<Region> _regionsReferencedFromOutside;
    /**
     * Field accesses already defined on this path. A reachability walk reaching one of them stops
     * with false.
     */
    private final HashSet<FieldAccess> _overwrittenValues;
    /**
     * Regions scheduled before simulation for reference creation afterwards; null when nothing is
     * pending.
     */
    private ArrayList<Region> _regionsToAddToFakes;
    /**
     * Region of the last defined field, whose reference is re-created and counted after
     * simulation.
     */
    private Region _originalRegion;

    public GlobalVariableAccessibilityValidator( RuleState ruleState ) {
      _valuesReferencedFromOutside = new HashSet<>();
      _regionsReferencedFromOutside = new HashSet<>();
      _overwrittenValues = new HashSet<>();
      _referencesCounts = new HashMap<>();
      _regionsToAddToFakes = null;
      _originalRegion = null;
      _state = ruleState;
    }

    public GlobalVariableAccessibilityValidator getClone( ResourceLeaksRuleState ruleState ) {
      GlobalVariableAccessibilityValidator result = new GlobalVariableAccessibilityValidator(
          ruleState );
      result._globalTopTargetRegion = _globalTopTargetRegion;
      result._valuesReferencedFromOutside.addAll( _valuesReferencedFromOutside );
      result._regionsReferencedFromOutside.addAll( _regionsReferencedFromOutside );
      return result;
    }

    public RuleState getState() {
      return _state;
    }

    /**
     * Handles a scope start, then each variable the element defines. Method entries are skipped
     * for definitions.
     */
    public void process( IPathElement pathElement ) {
      ISimulationContext context = getState().getSimulationContext();
      IControlFlowElement cfgElement = pathElement.getCfgElement();
      if( cfgElement instanceof IScopeStart ) {
        processScopeStart( context, (IScopeStart)cfgElement );
      }
      if( cfgElement instanceof IDefinitionCfe &&
          !(pathElement instanceof MethodEntering) )
      {
        ILValue[] definedVariables = ((IDefinitionCfe)cfgElement).getDefinedVariables();
        for( int i = 0, lim = definedVariables.length; i < lim; ++i )
        {
          ILValue lvalue = definedVariables[i];
          processDefinedVariable( context, lvalue );
        }
      }
    }

    /**
     * Acts only on the path's first element when it opens a method parameter scope. It records
     * frame 0's target object and marks each scalar parameter, and each scalar field of a
     * structure parameter, as referenced from outside.
     */
    private void processScopeStart( ISimulationContext context,
                                    IScopeStart scopeStart )
    {
      final int size = context.getCurrentElement().getFlowPath().getSize();
      if( size == 1 ) {
        VariableVisibilityScope scope = scopeStart.getScope();
        if( scope instanceof MethodParameterScope ) {
          IParameter[] parameters = ((MethodParameterScope)scope).getParameters();
          Environment environment = context.getSimulationState().getEnvironment();
          ArrayList<IMethodVariables> callStackVariables = environment
              .getCallsStackVariables();
          _globalTopTargetRegion = callStackVariables.get( 0 )
              .getTargetObjectRegion();
          for( int i = 0; i < parameters.length; i++ ) {
            Region region = environment.peekCallStackVariables().getRegion(
                                                                           parameters[i] );
            if( region instanceof ScalarRegion ) {
              copyRegionValueToFakeRegion( context, (ScalarRegion)region );
            }
            if( region instanceof StructureRegion ) {
              createReferencesForFields( context, (StructureRegion)region );
            }
          }
        }
      }
    }

    private void createReferencesForFields( ISimulationContext context,
                                            StructureRegion regionToProcess )
    {
      for( Region region : regionToProcess.getSubRegions() ) {
        if( region instanceof ScalarRegion ) {
          copyRegionValueToFakeRegion( context, (ScalarRegion)region );
        }
      }
    }

    /**
     * Walks outward along the lvalue, for example a.b.c, then a.b, then a, with a pointer
     * dereference replaced by its pointer. After the first step, a value recorded from outside
     * makes it reachable, and so does reaching the top target region at any step. A this reference
     * climbs the call stack while each target contains the current object as a field. A step
     * already overwritten ends with false.
     */
    private boolean isFoundReachableFromOutside( ISimulationContext context, ILValue currentLValue,
                                                 ArrayList<Region> regionsToAddToFakes )
    {
      boolean foundReachableFromOutside = false;
      for( int iterationNumber = 0; !foundReachableFromOutside; iterationNumber++ ) {
        Region region = USimulationState.getRegion( context, currentLValue );
        Value regionValue = context.getSimulationState().getValue( region );
        if( iterationNumber > 0 ) {
          foundReachableFromOutside |= isValueReferencedFromOutside( context, regionValue );
        }
        if( _globalTopTargetRegion != null && _globalTopTargetRegion.equals( region ) ) {
          foundReachableFromOutside = true;
        }
        if( currentLValue instanceof ThisReference ) {
          Region currentTargetObject = region;
          ArrayList<IMethodVariables> stackVariables = context.getSimulationState()
              .getEnvironment().getCallsStackVariables();
          // Frame 0 is not visited by this loop.
          for( int i = stackVariables.size() - 1; i > 0; --i ) {
            IMethodVariables methodVariables = stackVariables.get( i );
            Region targetObjectRegion = methodVariables.getTargetObjectRegion();
            if( targetObjectRegion != null &&
                !targetObjectRegion.equals( currentTargetObject ) )
            {
              Region dereferenced = targetObjectRegion;
              if( targetObjectRegion instanceof ScalarRegion ) {
                dereferenced = context.getSimulationState().getReferenceTarget(
                                                                                USimulationState
                                                                                    .getRegionValue(
                                                                                                     context,
                                                                                                     targetObjectRegion ) );
              }
              if( dereferenced instanceof StructureRegion ) {
                boolean isField = ((StructureRegion)dereferenced).getSubRegions()
                    .contains( currentTargetObject );
                if( !isField ) {
                  break;
                }
                regionsToAddToFakes.add( dereferenced );
              }
              if( _globalTopTargetRegion != null && _globalTopTargetRegion.equals( targetObjectRegion ) ) {
                foundReachableFromOutside = true;
                break;
              }
            }
          }
        }
        if( !(currentLValue instanceof FieldAccess) ) {
          break;
        }
        currentLValue = ((FieldAccess)currentLValue).getParent();
        if( currentLValue instanceof PointerDeref ) {
          currentLValue = ((PointerDeref)currentLValue).getPointer();
        }
        if( _overwrittenValues.contains( currentLValue ) ) {
          // If we iterate through value, which is overwritten in this region, its variables are not reachable
          // for sure.
          foundReachableFromOutside = false;
          break;
        }
        if( iterationNumber > 0 ) {
          // Initially we do not add unknown region for first field access
          // because we have its reference.
          regionsToAddToFakes.add( region );
        }
      }
      return foundReachableFromOutside;
    }

    /**
     * For a field definition, records the field as overwritten and lowers its old reference's
     * count, removing the reference when the count runs out. For single-valued lvalues it then
     * schedules the collected regions if the field is reachable from outside. Otherwise it
     * schedules only the original region, and only when that region was counted before.
     */
    private void processDefinedVariable( ISimulationContext context,
                                         ILValue lvalue )
    {
      if( !(lvalue instanceof FieldAccess) ) {
        return;
      }
      Region originallyDefinedRegion = USimulationState.getRegion( context, lvalue );
      Value reference = context.getSimulationState().getReference( originallyDefinedRegion );
      _overwrittenValues.add( (FieldAccess)lvalue );
      int originalCountForReference = getReferenceCount( reference );
      if( decreaseRefCount( reference ) ) {
        context.getSimulationState().removeReference( reference );
      }
      ISimpleExpression[] values = lvalue.getValues();
      if( values.length != 1 ) {
        return;
      }
      ArrayList<Region> regionsToAddToFakes = new ArrayList<Region>();
      boolean foundReachableFromOutside = isFoundReachableFromOutside( context, lvalue,
                                                                       regionsToAddToFakes );
      this._originalRegion = originallyDefinedRegion;
      if( foundReachableFromOutside ) {
        this._regionsToAddToFakes = regionsToAddToFakes;
      }
      else if( originalCountForReference > 0 ) {
        this._regionsToAddToFakes = new ArrayList<>();
      }
    }

    /**
     * Creates references for the scheduled scalar regions and for the defined field's region,
     * counting the latter. It then clears the schedule so each definition is handled once.
     */
    @SuppressWarnings("unchecked")
    public void addReferencesInPostSimulation() {
      ISimulationContext context = getState().getSimulationContext();
      if( _regionsToAddToFakes != null ) {
        for( Region regionToAdd : _regionsToAddToFakes ) {
          if( regionToAdd instanceof ScalarRegion ) {
            context.getSimulationState().createReference( regionToAdd );
          }
        }
        if( _originalRegion != null ) {
          Value reference = context.getSimulationState().createReference( _originalRegion );
          increaseRefCount( reference );
        }
        _regionsToAddToFakes = null;
        _originalRegion = null;
      }
    }

    /**
     * A null reference is ignored; a reference not yet counted starts at 1.
     */
    private void increaseRefCount( Value reference ) {
      if( reference == null ) {
        return;
      }
      Integer result = _referencesCounts.get( reference );
      if( result == null ) {
        _referencesCounts.put( reference, 1 );
      }
      else {
        _referencesCounts.put( reference, result + 1 );
      }
    }

    /**
     * References never counted give 0.
     */
    private int getReferenceCount( Value reference ) {
      Integer result = _referencesCounts.get( reference );
      if( result == null ) {
        return 0;
      }
      else {
        return result;
      }
    }

    /**
     * Returns true, telling the caller to remove the reference, when the stored count would fall
     * to zero or below. Higher counts are stored decremented, and null or uncounted references
     * give false.
     */
    private boolean decreaseRefCount( Value reference ) {
      if( reference == null ) {
        return false;
      }
      Integer result = _referencesCounts.get( reference );
      if( result != null ) {
        int newValue = result - 1;
        if( newValue <= 0 ) {
          return true;
        }
        else {
          _referencesCounts.put( reference, newValue );
        }
      }
      return false;
    }

    /**
     * Records the region and its current value as coming from outside; always returns true.
     */
    @SuppressWarnings("unchecked")
    private boolean copyRegionValueToFakeRegion( ISimulationContext context,
                                                 ScalarRegion regionToCopy )
    {
      _regionsReferencedFromOutside.add( regionToCopy );
      Value regionValue = USimulationState.getRegionValue( context, regionToCopy );
      _valuesReferencedFromOutside.add( regionValue );
      return true;
    }

    private boolean isValueReferencedFromOutside( ISimulationContext context, Value regionValue ) {
      return _valuesReferencedFromOutside.contains( regionValue );
    }

  }

}
