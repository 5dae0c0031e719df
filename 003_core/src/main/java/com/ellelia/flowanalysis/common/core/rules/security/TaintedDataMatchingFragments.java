/*
 * Detects where tainted data enters a simulated path and reports the affected regions. Taint can
 * come from four places: parameters on entry to a configured method scope, calls matched as
 * tainting methods, arguments of a tainted type passed to a formal parameter whose type is not
 * tainted, and variables of a tainted type defined by a call. Tainting calls and tainted arguments
 * are handed to detectors activated on the RuleState, which act later in the simulation. Every
 * report funnels through possibleTaintedRegionFound, which filters by the tracked-region matcher
 * and notifies the Propagation listener. setMethodInfoProvider must be called before
 * TaintingMethodByParameterFragment runs, and the propagation guide of the shared propagation
 * fragments is swapped and restored around a single check.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.SuspiciousMethodMatcher.SuspiciousMethodQualifier;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.UTypeMatcher;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.xtest.common.math.MutableBoolean;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Rule fragments that detect the points where tainted data enters the analysed path.
 */
public class TaintedDataMatchingFragments extends TaintedDataFragments {

  /**
   * Maps a call, its resolved target and the current simulation state to a
   * TaintedDataMethodDescriptor; a non-null result marks the call as a taint source.
   */
  protected final IMethodCallMatcher _taintingMethodsMatcher;

  /**
   * Shared with other users, so any change to its propagation guide must be undone before
   * returning (see checkSuspiciousByTaintedType).
   */
  private final TaintedDataPropagationFragments _propagationFragments;
  /**
   * Gate for reporting: a region this matcher rejects is never passed to the listener.
   */
  private final IRegionMatcher _trackedRegionMatcher;
  /**
   * Associates a method with a descriptor when that method's parameters are to be treated as
   * tainted on scope entry.
   */
  private final AbstractMethodMatcher _taintedParametersMatcher;

  /**
   * Stays null until setMethodInfoProvider is called; TaintingMethodByParameterFragment
   * dereferences it without a check.
   */
  private IMethodInfoProvider _methodInfoProvider = null;

  /**
   * Its associated objects are used as cause messages (cast to String in
   * TaintedTypeInitializationFragment); a null lookup means the type is not tainted.
   */
  private final ITypeMatcher _taintedTypesMatcher;

  public TaintedDataMatchingFragments( ITypeMatcher taintedTypesMatcher, IRegionMatcher trackedRegionMatcher,
                                       IMethodCallMatcher taintingMethodsMatcher,
                                       TaintedDataPropagationFragments propagationFragments,
                                       AbstractMethodMatcher taintedParametersMatcher ) {
    _taintedTypesMatcher = taintedTypesMatcher;
    _taintingMethodsMatcher = taintingMethodsMatcher;
    _propagationFragments = propagationFragments;
    _taintedParametersMatcher = taintedParametersMatcher;
    _trackedRegionMatcher = trackedRegionMatcher;
  }

  public void setMethodInfoProvider( IMethodInfoProvider methodInfoProvider ) {
    _methodInfoProvider = methodInfoProvider;
  }

  /**
   * Returns a new TaintingMethodFragment on each call, so call-based sources are detected by
   * descriptor match rather than by argument types.
   */
  @Override
protected ITaintedDataRuleFragment createParametersProcessingFragments() {
    return new TaintingMethodFragment();
  }

  /**
   * Reports tainted parameter regions when a method parameter scope opens; the descriptor decides
   * which parameter and receiver regions the traverser returns.
   */
  public void enforceScopeEnteringFragments( IScopeStart element, RuleState ruleState,
                                             Propagation propagation ) {
    VariableVisibilityScope scope = element.getScope();
    // Only a method parameter scope can carry configured tainted parameters, so any other scope
    // ends here.
    if( !( scope instanceof MethodParameterScope ) ) {
      return;
    }
    MethodParameterScope parametersScope = (MethodParameterScope)scope;

    TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor)_taintedParametersMatcher.getAssociatedObject( parametersScope.getMethod() );
    // The method is not configured as a tainted-parameter source, so nothing is reported.
    if( descriptor == null ) {
      return;
    }

    // The rule id selects between the legacy and the current wording of the descriptor's message.
    boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( ruleState.getEnforcer().getDescriptor().getRuleDescription().getRuleId() );
    Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions( parametersScope,
                                                                                                              descriptor,
                                                                                                              ruleState.getSimulationContext() );
    possibleTaintedRegionsFound( affectedRegions, descriptor.getMessage( bLegacyMessage ), ruleState, propagation );
  }

  /**
   * Returns true if at least one region was reported. The non-short-circuit |= makes every region
   * get processed, e.g. for [A, B] with A reported and B not, both are checked and the result is
   * true.
   */
  protected final boolean possibleTaintedRegionsFound( Collection<Region> possibleTaintedRegions,
                                                       String causeMessage, RuleState ruleState,
                                                       Propagation propagation ) {
    boolean result = false;
    for( Region region : possibleTaintedRegions ) {
      result |= possibleTaintedRegionFound( region, causeMessage, ruleState, propagation );
    }
    return result;
  }

  /**
   * Reports the region or its aliases when the tracked-region matcher accepts it, returning
   * whether the listener reported anything. If the region holds a value, every region referring to
   * that value that has references is reported instead of the region itself. For example, if r and
   * r2 both refer to v and only r2 has references, only r2 is reported.
   */
  private boolean possibleTaintedRegionFound( Region region, String causeMessage, RuleState ruleState,
                                              Propagation propagation ) {
    if( _trackedRegionMatcher.match( region, ruleState.getSimulationContext() ) ) {
      SimulationState simulationState = ruleState.getSimulationState();
      Value value = simulationState.getValue( region );
      // Without a stored value there are no aliases to look up, so the region itself is reported
      // below.
      if( value != null ) {
        Collection<Region> referringRegions = simulationState.getReferringRegions( value );
        boolean result = false;
        for( Region reference : referringRegions ) {
          References references = USimulationState.getReferences( simulationState,
                                                                  reference,
                                                                  IdentifiableComparator.INSTANCE );
          if( !references.isEmpty() ) { // skip referring regions without references
            result |= propagation.getListener().taintedRegionFound( reference, causeMessage, ruleState );
          }
        }
        return result;
      }
      return propagation.getListener().taintedRegionFound( region, causeMessage, ruleState );
    }
    return false;
  }

  /**
   * Looks up the tainted-type descriptor for the type via UTypeMatcher's type-or-element lookup;
   * null means the type is not tainted.
   */
  protected final Object getTaintedTypeOrElementDescriptor( IModelGeneralType type ) {
    return UTypeMatcher.getAssociatedObjectForTypeOrElement( _taintedTypesMatcher, type );
  }

  /**
   * Skips a call only when its target resolves and has a CFG; unresolved targets (null) are still
   * propagated through. Installed only inside checkSuspiciousByTaintedType.
   */
  private final MethodPropagationGuide _IGNORE_MODELS_MPG = new MethodPropagationGuide() {
    @Override
    public boolean shouldBeSkipped0( MethodCallPathElement methodCall,
                                    RuleState ruleState ) {
      IModelMethod method = methodCall.getTargetMethod();
      return method != null && Configuration.isCfgAvailable( method );
    }
  };

  /**
   * Returns false after handing a matched call to a SecurityCauseMethodDetector, and true when no
   * tainting descriptor matches.
   */
  class TaintingMethodFragment implements ITaintedDataRuleFragment {

    @Override
	public boolean process( MethodCallPathElement methodCallElement,
                            RuleState ruleState, TrackedSet trackedSet,
                            Propagation propagation ) {
      TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor)_taintingMethodsMatcher.getAssociatedObject( methodCallElement.getMethodCall(),
                                                                                                                         methodCallElement.getTargetMethod(),
                                                                                                                         ruleState.getSimulationState() );

      if( descriptor != null ) {
        // The detector, not this fragment, decides which regions become tainted, at the method
        // exit of this call.
        ruleState.activate( new SecurityCauseMethodDetector( ruleState,
                                                             methodCallElement,
                                                             descriptor,
                                                             propagation ) );
        return false;
      }
      return true;
    }
  }

  /**
   * Treats a call as a taint source when an argument of a tainted type is bound to a formal
   * parameter whose type is not tainted, and activates a propagator for those arguments.
   */
  protected final class TaintingMethodByParameterFragment implements ITaintedDataRuleFragment {

    public TaintingMethodByParameterFragment() {
    }

    @Override
	public boolean process( MethodCallPathElement methodCallElement,
                            RuleState ruleState, TrackedSet trackedSet,
                            Propagation propagation ) {
      IModelMethod targetMethod = methodCallElement.getTargetMethod();
      // An unresolved target has no formal parameter types to compare against.
      if( targetMethod == null ) {
        return true;
      }

      // Requires _methodInfoProvider to be set; only the first CFG's parameter scope supplies the
      // formal types.
      IMethodCfg[] cfgs = _methodInfoProvider.getMethodInfo( targetMethod ).getCfgs();
      if( cfgs.length == 0 ) {
        return true;
      }
      ParameterScope parameterScope = cfgs[0].getParameterScope();
      if( parameterScope == null ) {
        return true;
      }

      PathSimulationState simulationState = ruleState.getSimulationState();
      // Regions of the actual parameters come from the top call-stack frame; aActualParameters and
      // aFormalParameters are indexed by the same i, so both must be at least this long.
      Region[] parameters = simulationState.getEnvironment().peekCallStackVariables().getActualParameterRegions();
      ISimpleExpression[] aActualParameters = methodCallElement.getMethodCall().getParameters();
      Map<Region, Object> parametersRegions = UCollection.createHashMap( aActualParameters.length );
      // Created lazily and left null when no constant argument qualifies; null then serves as the
      // empty case at the check below and in MethodParametersPropagator.
      Map<ITyped, Object> parametersConstants = null;
      IParameter[] aFormalParameters = parameterScope.getParameters();
      for( int i = 0; i < parameters.length; i++ ) {
        ISimpleExpression parameter = aActualParameters[ i ];
        if( parameter instanceof ITyped ) {
          ITyped actualParameter = (ITyped)parameter;
          Object taintedTypeDescriptor = getTaintedTypeOrElementDescriptor( actualParameter.getType() );
          // Both conditions are needed: a tainted actual type passed to a formal of the same
          // tainted type yields null for the second lookup's test and is skipped, while a tainted
          // actual passed to a non-tainted formal is recorded with the actual's descriptor.
          if( taintedTypeDescriptor != null && ( getTaintedTypeOrElementDescriptor( aFormalParameters[ i ].getType() ) == null ) ) {
            // Constants have no region, so they are keyed by the expression itself; lvalues are
            // keyed by their actual parameter region. Other typed expressions are not recorded.
            if( actualParameter instanceof Constant ) {
              if( parametersConstants == null ) {
                parametersConstants = new HashMap<ITyped, Object>( 2 );
              }
              parametersConstants.put( actualParameter, taintedTypeDescriptor );
            } else if( actualParameter instanceof ILValue ) {
              parametersRegions.put( parameters[ i ], taintedTypeDescriptor );
            }
          }
        }
      }

      // No qualifying argument was found, so the call is not treated as a source here.
      if( parametersRegions.isEmpty() && parametersConstants == null ) {
        return true;
      }
      // The propagator watches later copies out of the recorded regions and constants.
      ruleState.activate( new MethodParametersPropagator( ruleState,
                                                          parametersRegions,
                                                          parametersConstants ) );
      return false;
    }
  }

  /**
   * Bound to a matched tainting call; at that call's exit it reports the regions the descriptor
   * marks as affected.
   */
  private class SecurityCauseMethodDetector extends SuspiciousMethodQualifier {

    private final TaintedDataMethodDescriptor _methodDescriptor;
    private final Propagation _propagation;

    protected SecurityCauseMethodDetector( RuleState state,
                                           MethodCallPathElement suspiciousMethod,
                                           TaintedDataMethodDescriptor descriptor,
                                           Propagation propagation ) {
      super( state, suspiciousMethod );
      _methodDescriptor = descriptor;
      _propagation = propagation;
    }

    @Override
	public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate ) {
      // A method exit reached by throwing produces no tainted result.
      if( UPathElement.isThrowingException( suspiciousPointCandidate ) ) {
        return false;
      }
      IMethodCall methodCall = suspiciousPointCandidate.getMethodCall();
      final MutableBoolean result = new MutableBoolean( false );

      // Visits the regions affected by the call according to the descriptor, including subregions
      // and skipping constants; each visited region is checked against the tracked-region matcher.
      AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser().visitAffectedValues( new ConstantIgnoringExpressionValueVisitor() {

        @Override
        public void visit( Region region ) {
          boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getState().getEnforcer().getDescriptor().getRuleDescription().getRuleId() );
          // The report call comes before || result, so every visited region is reported even after
          // an earlier one returned true.
          result.setValue( possibleTaintedRegionFound( region,
                                                       _methodDescriptor.getMessage( bLegacyMessage ),
                                                       getState(),
                                                       _propagation ) || result.getValue() );
        }
      }, methodCall, _methodDescriptor, getSimulationContext(), true, true );
      return result.getValue();
    }

    /**
     * A region that gets reported as tainted must not be removed; reporting happens as a side
     * effect of this check, and other regions defer to the superclass.
     */
    @Override
	public boolean canBeRemoved( Region region ) {
      boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getState().getEnforcer().getDescriptor().getRuleDescription().getRuleId() );
      if( possibleTaintedRegionFound( region, _methodDescriptor.getMessage( bLegacyMessage ), getState(), _propagation ) ) {
        return false;
      }
      return super.canBeRemoved( region );
    }
  }

  /**
   * Forward detector that turns a copy out of a recorded argument region, or out of a region whose
   * value equals a recorded constant, into a tracked target with that argument's cause message and
   * an active violation search.
   */
  private final class MethodParametersPropagator extends ForwardViolationDetector {

    private final Map<Region, Object> _sourceRegions;
    private final Map<ITyped, Object> _sourceConstants;

    MethodParametersPropagator( RuleState ruleState,
                                Map<Region, Object> parametersRegions,
                                Map<ITyped, Object> parametersConstants ) {
      super( ruleState );

      _sourceRegions = parametersRegions;
      _sourceConstants = parametersConstants;
    }

    @Override
	public void regionCopy( Region source, Region target ) {
      super.regionCopy( source, target );
      if( !checkPropagation( source, target, _sourceRegions ) ) {
        AbstractSimulationState simulationState = getState().getSimulationState();
        if( _sourceConstants != null ) {
          checkPropagation( simulationState.getValue( source ), target, _sourceConstants );
        }
      }
    }

    @Override
	public void postSimulation( IPathElement element ) {
      if( getState().isActive( this ) ) {
        getState().activateSPMatcher();
      }
    }

    /**
     * Always continues processing, and shouldProcessMethodBody always enters method bodies, so
     * copies inside callees are observed.
     */
    @Override
	public boolean shouldProcessFurther() {
      return true;
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      return Boolean.TRUE;
    }

    /**
     * Returns true when source is a recorded key; the descriptor is cast to String and used as the
     * cause message for the tracked target.
     */
    private boolean checkPropagation( Object source, Region target,
                                      Map<?, Object> sourceMap ) {
      Object descriptor = sourceMap.get( source );
      if( descriptor != null ) {
        RuleState ruleState = getState();
        addTracked( target );
        ruleState.setCauseMessage( (String)descriptor );
        ruleState.activateViolationSearch();
        return true;
      }
      return false;
    }
  }

  /**
   * For each variable a call defines whose type is tainted, propagates that taint through the call
   * and reports the resulting regions.
   */
  protected final class TaintedTypeInitializationFragment implements ITaintedDataRuleFragment {

    private final DangerousMethodFragment _dangerousFragment;

    public TaintedTypeInitializationFragment( DangerousMethodFragment dangerousFragment ) {
      _dangerousFragment = dangerousFragment;
    }

    @Override
	public boolean process( MethodCallPathElement methodCallElement,
                            RuleState ruleState, TrackedSet trackedSet,
                            Propagation propagation ) {
      IMethodCall methodCall = methodCallElement.getMethodCall();

      for( ILValue lvalue : UValue.getVariableDefiningValues( methodCall ) ) {
        Object taintedTypeDescriptor = getTaintedTypeOrElementDescriptor( lvalue.getType() );
        if( taintedTypeDescriptor != null ) {
          // Processing stops at the first defined variable whose check reports a taint, returning
          // false; later defined variables are not examined.
          if( !checkSuspiciousByTaintedType( methodCallElement,
                                             lvalue,
                                             ruleState,
                                             (String)taintedTypeDescriptor,
                                             propagation ) )
            return false;
        }
      }
      return true;
    }

    /**
     * Seeds a temporary tracked set with the tainted variable's region, propagates it through the
     * call's parameters and the dangerous fragment, and reports the regions that result. Returns
     * false if any region was reported.
     */
    private boolean checkSuspiciousByTaintedType( MethodCallPathElement methodCallElement,
                                                  ILValue taintedValue,
                                                  RuleState ruleState,
                                                  String causeMessage,
                                                  Propagation propagation ) {
      SimulationState simulationState = ruleState.getSimulationState();
      ruleState.setCauseMessage( causeMessage );

      Region initialTaintedRegion = USimulationState.getRegionNoListening( ruleState.getSimulationContext(),
                                                                           taintedValue );

      // A separate set keeps this propagation apart from the rule's default tracked set.
      TrackedSet temporaryTrackedSet = new TrackedSet();
      temporaryTrackedSet.add( initialTaintedRegion );

      MethodPropagationGuide saveMpg = _propagationFragments.getPropagationGuide();

      // Only the default guide is replaced; with any other guide no propagation runs and the
      // temporary set holds just the initial region.
      if( saveMpg instanceof DefaultMethodPropagationGuide ) {
        // temporarily skip calls to methods that have a CFG available
        _propagationFragments.setPropagationGuide( _IGNORE_MODELS_MPG );
        try {
          _propagationFragments.processParametersFragment( methodCallElement,
                                                           ruleState,
                                                           temporaryTrackedSet,
                                                           propagation );
          _dangerousFragment.process( methodCallElement,
                                      ruleState,
                                      temporaryTrackedSet,
                                      propagation );
        } finally {
          // Restored in finally because _propagationFragments is shared, so an exception must not
          // leave the ignoring guide in place.
          _propagationFragments.setPropagationGuide( saveMpg );
        }
      }

      // At the call's exit this listener tracks the region of the variable the exit defines, and
      // keeps regions connected to any default tracked region from being removed.
      SuspiciousMethodQualifier listener = new SuspiciousMethodQualifier( ruleState,
                                                                          methodCallElement ) {

        @Override
        public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate ) {
          ILValue definedVar = suspiciousPointCandidate.getDefinedVariable();
          if( definedVar == null ) {
            return false;
          }
          addTracked( USimulationState.getRegionNoListening( getSimulationContext(),
                                                             definedVar ) );
          return true;
        }

        @Override
        public boolean canBeRemoved( Region region ) {
          for( Region trackedRegion : getState().getDefaultTrackedSet() ) {
            if( USimulationStateReading.isAnyConectionBetweenRegions( region,
                                                                      trackedRegion,
                                                                      getState().getPath().getSimulationState() ) ) {
              return false;
            }
          }
          return super.canBeRemoved( region );
        }
      };

      // Cleared as soon as any region is reported; &= does not short-circuit, so every region in
      // the set is still processed.
      boolean bResult = true;
      for( Region region : temporaryTrackedSet.getContainer() ) {
        // The seed region itself is reported only once the rule listener already holds a
        // violation; otherwise only regions reached by propagation are reported.
        if( !ruleState.getRuleListener().hasViolation()
            && region.equals( initialTaintedRegion ) ) {
          continue;
        }
        bResult &= !possibleTaintedRegionFound( region, causeMessage, ruleState, propagation );
        ILValue definedVariable = methodCallElement.getMethodCall().getDefinedVariable();
        // When a tracked region is the call's own result variable, the listener is activated to
        // follow that result past the call's exit.
        if( definedVariable != null
            && region.equals( USimulationStateReading.getRegion( simulationState,
                                                                 definedVariable ) ) ) {
          ruleState.activate( listener );
        }
      }
      return bResult;
    }
  }
}
