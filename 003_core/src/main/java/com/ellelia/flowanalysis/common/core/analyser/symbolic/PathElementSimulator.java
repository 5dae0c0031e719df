/*
 * Simulates one control-flow path element at a time on a symbolic state. The constructor wraps a
 * direction-specific visitor in a single-element checker, and initializeSimulationContext records
 * the previous path element before each step; the temporary-removal logic and the empty-method
 * check both read that record. When a method exit is judged empty and no simulation model handles
 * it, the call is treated as unknown: stored parameters get fake regions, regions reachable from
 * parameters, struct fields and the target object are reset to unknown values, and an enum
 * ordinal() result is derived from the global enum constants. TemporaryVariablesCollector runs
 * around each element, gathering temporaries that no immediate successor reads and removing their
 * regions after the element. Failures are kept in a field until throwException rethrows them
 * wrapped.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AssertExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.ConditionalStatementExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.IfStatementExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.SwitchStatementExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.USimulationModel;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.util.UMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Simulator of symbolic states for path elements of CFG.
 */
public class PathElementSimulator
  extends ElementSimulator {

  /**
   * The executor comes from SimulationDirection, so the simulation direction decides which visitor
   * implementation runs for each element.
   */
  protected final IPathElementVisitor createPathElementExecutor() {
    return SimulationDirection.createPathElementExecutor( this );
  }

  /**
   * OneElementChecker wraps that executor as the visitor installed with setExecutor.
   */
  public PathElementSimulator() {
    setExecutor( new OneElementChecker( createPathElementExecutor() ) );
  }

  /**
   * Called before each element. super runs first because the later direction check reads _context
   * and _element.
   */
  @Override
  protected void initializeSimulationContext( ISimulationContext context,
                                              IFlowPathElementPointer element ) {
    super.initializeSimulationContext( context, element );

    // With no previous pointer, such as at the start of a path, the previous element becomes null,
    // so checks against IConditional or MethodEntering are false.
    IFlowPathElementPointer prev = element.getPrevious();
    if( prev != null ) {
      _previousAddedPathElement = prev.getPathElement();
    }
    else {
      _previousAddedPathElement = null;
    }
    // A failure recorded for an earlier element must not carry over into this step.
    _exception = null;

    SimulationDirection.checkPreviousAddedElement( _context, _previousAddedPathElement, _element );
  }

  /**
   * Read by TemporaryVariablesCollector.preVisit to release a conditional's temporaries, and by
   * isEmptyMethod to see whether the exit directly follows its entering.
   */
  private IPathElement _previousAddedPathElement = null;
  /**
   * Set by exceptionThrown and cleared for each element; it holds the failure until throwException
   * wraps it.
   */
  private SymbolicSimulationException _exception = null;

  /**
   * Does nothing when no failure was recorded for the current element.
   */
  @Override
  protected void throwException()
    throws ElementSimulatorException {
    if( _exception != null ) {
      throw new ElementSimulatorException( _exception );
    }
  }

  @Override
  protected boolean isExceptionThrown() {
    return _exception != null;
  }

  @Override
  protected void exceptionThrown( SymbolicSimulationException e ) {
    _exception = e;
  }

  /**
   * Picks the executor by conditional kind: IIfStatement and ISwitchStatement are tested in that
   * order, and any other conditional is cast to IAssert.
   */
  public static ConditionalStatementExecutor createExecutor( IConditional aPE ) {
    if( aPE instanceof IIfStatement ) {
      return new IfStatementExecutor( (IIfStatement)aPE );
    }
    else if( aPE instanceof ISwitchStatement ) {
      return new SwitchStatementExecutor( (ISwitchStatement)aPE );
    }
    return new AssertExecutor( (IAssert)aPE );
  }

  /*
   * Builds the fake region based on the given scalar region
   */
  private static ScalarRegion createFakeRegion( ISimulationContext context, ScalarRegion region ) {
    // The fake region is built from the region's current value and declared type, so the value
    // keeps a live copy after the original region changes or is removed.
    Value value = USimulationState.getRegionValue( context, region );
    return FakeRegionsFactory.create( value, region.getType(), context.getSimulationState() );
  }

  /*
   * Collects temporary variables which cannot be used after the visited element
   * and removes their regions after the element is processed.
   */
  public class TemporaryVariablesCollector
    extends PathElementVisitorAdapter {
    /**
     * Temporaries to release for the current element; preVisit refills the list for each element
     * and postVisit consumes it.
     */
    private final List<TemporaryVariable> _usedTemporaryVariables = new ArrayList<>();
    /**
     * Temporaries read by the expression that defines an unknown control value of a following
     * conditional. They are held back until the element after that conditional, so the conditional
     * can still use their regions.
     */
    private final List<TemporaryVariable> _accessedValuesOfControlValueExpressionToRemove = new ArrayList<>();

    /**
     * Clears the previous element's list. If the previous element was a conditional, its control
     * value and any held-back temporaries are queued for release now, checked against the current
     * element's successors.
     */
    public boolean preVisit( IPathElement element ) {
      _usedTemporaryVariables.clear();
      if( _previousAddedPathElement instanceof IConditional ) {
        IConditional conditional = (IConditional)_previousAddedPathElement;
        // The held-back list is copied into an array so it can be passed as the varargs parameter
        // of fillListOfTempVarToRemove.
        TemporaryVariable[] pendingToRemove =
          _accessedValuesOfControlValueExpressionToRemove.toArray( new TemporaryVariable[0] );
        fillListOfTempVarToRemove( _usedTemporaryVariables, element.getCfgElement(), conditional.getControlValue() );
        fillListOfTempVarToRemove( _usedTemporaryVariables, element.getCfgElement(), pendingToRemove );
        _accessedValuesOfControlValueExpressionToRemove.clear();
      }
      return true;
    }

    public void visit( IThrowStatement throwStatement ) {
      fillListOfTempVarToRemove( _usedTemporaryVariables, throwStatement, throwStatement.getThrownValue() );
    }

    public void visit( IReturnStatement returnStatement ) {
      fillListOfTempVarToRemove( _usedTemporaryVariables, returnStatement, returnStatement.getReturnedValue() );
    }

    /**
     * At method exit the call's argument temporaries can be released. The target object is
     * released only for a destructor call, or for a non-constructor call whose result is defined,
     * not flagged as unused, and whose declaring type has no destructor.
     */
    public void visit( MethodExit methodExit ) {
      IMethodCall methodCall = methodExit.getMethodCall();
      fillListOfTempVarToRemove( _usedTemporaryVariables, methodCall, methodCall.getParameters() );
      IModelMethod method = methodCall.getTargetMethod();
      if( UFlags.isDestructor( method.getFlags() )
        || (!UFlags.isConstructor( method.getFlags() )
          && methodExit.getDefinedVariable() != null
          && !UCfeFlags.testFlag( methodCall, UCfeFlags.RETURN_VALUE_UNUSED )
          && !hasDestructor( method.getDeclaringType() )) ) {
        fillListOfTempVarToRemove( _usedTemporaryVariables, methodCall, methodCall.getTargetObject() );
      }
    }

    /**
     * Scans only the methods the type itself returns; a null type counts as having no destructor.
     */
    private boolean hasDestructor( IModelType type ) {
      if( type != null ) {
        IModelMethod[] methods = type.getMethods();
        for( int i = 0; i < methods.length; i++ ) {
          if( UFlags.isDestructor( methods[i].getFlags() ) ) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Temporaries read while defining a value are released after the definition, unless they are
     * held back for a following conditional.
     */
    protected void visitDefinitionCfe( IDefinitionCfe definition ) {
      IExpression definingExpression = definition.getDefiningExpression();
      if( definingExpression instanceof UnaryOperatorExpression ) {
        UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)definingExpression;
        // An address-of definition releases nothing, because the produced address still refers to
        // the operand's region.
        if( UnaryOperator.ADDRESS == unaryExpression.getOperator() ) {
          return;
        }
      }
      if( defineVariableIsUnknownControlValueOfConditional( definition ) ) {
        fillListOfTempVarToRemove( _accessedValuesOfControlValueExpressionToRemove, definition,
                                   definingExpression.getValues() );
      }
      else {
        fillListOfTempVarToRemove( _usedTemporaryVariables, definition, definingExpression.getValues() );
      }
    }

    /**
     * Only TemporaryVariable operands are collected; variables and constants are skipped. A
     * temporary is skipped when a successor still reads it.
     */
    private void fillListOfTempVarToRemove( List<TemporaryVariable> out, IControlFlowElement element,
                                            ISimpleExpression... expressions ) {
      for( ISimpleExpression expr : expressions ) {
        if( expr instanceof TemporaryVariable && !canBeUsedLater( (TemporaryVariable)expr, element ) ) {
          out.add( (TemporaryVariable)expr );
        }
      }
    }

    /**
     * Full-scope temporaries are never released. Otherwise only the immediate successors of the
     * element are searched: a temporary that none of them reads is treated as dead, even if a
     * later element reads it.
     */
    private boolean canBeUsedLater( TemporaryVariable tmpVar, IControlFlowElement currentElement ) {
      if( tmpVar.hasFullScopeLife() ) {
        return true;
      }
      for( IControlFlowElement nextElement : currentElement.getPossibleNextFlowElements() ) {
        for( ISimpleExpression expression : nextElement.getAccessedValues() ) {
          if( tmpVar.equals( expression ) ) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * True only when exactly one variable is defined, its current value is an UnknownValue, and
     * some immediate successor is a conditional that branches on that variable. A missing region
     * yields a null value and therefore false.
     */
    private boolean defineVariableIsUnknownControlValueOfConditional( IDefinitionCfe definition ) {
      ILValue[] defVars = definition.getDefinedVariables();
      if( defVars.length != 1 ) {
        return false;
      }
      PathSimulationState simState = _context.getSimulationState();
      Region defVarRegion = USimulationStateReading.getRegion( simState, defVars[0] );
      Value defVarValue =
        defVarRegion != null ? USimulationStateReading.getRegionValue( simState, defVarRegion ) : null;
      if( !(defVarValue instanceof UnknownValue) ) {
        return false;
      }
      for( IControlFlowElement nextElement : definition.getPossibleNextFlowElements() ) {
        if( nextElement instanceof IConditional ) {
          IConditional conditional = (IConditional)nextElement;
          if( conditional.getControlValue().equals( defVars[0] ) ) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Runs after the element is simulated. Elements flagged TEMPORARIES_USED_LATER keep all their
     * temporaries.
     */
    public void postVisit( IPathElement element ) {
      if( UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.TEMPORARIES_USED_LATER ) ) {
        return;
      }
      MethodVariables methodVariables = getEnclosingMethodVariables( element );
      int size = _usedTemporaryVariables.size();
      for( int i = 0; i < size; i++ ) {
        ISimpleLValue temporaryVariable = (ISimpleLValue)_usedTemporaryVariables.get( i );
        Region region = methodVariables.getRegion( temporaryVariable );
        if( region != null ) {
          // The listener is told before the region is gone. The variable binding is dropped only
          // if the guide allows it, but the region itself is removed from the state in either
          // case.
          _context.getListener().preRegionRemoval( region );
          if( _context.getGuide().canBeRemoved( region ) ) {
            methodVariables.removeVariable( temporaryVariable );
          }
          _context.getSimulationState().removeRegion( region, _context, temporaryVariable );
        }
      }
    }

    /**
     * For a MethodEntering the callee's frame has already been pushed, so the temporaries belong
     * to the caller's frame, the second from the top. For every other element the top frame is
     * used.
     */
    private MethodVariables getEnclosingMethodVariables( IPathElement processedElement ) {
      Environment environment = _context.getSimulationState().getEnvironment();
      if( processedElement instanceof MethodEntering ) {
        ArrayList<IMethodVariables> callsStackVariables = environment.getCallsStackVariables();
        return (MethodVariables)callsStackVariables.get( callsStackVariables.size() - 2 );
      }
      return (MethodVariables)environment.peekCallStackVariables();
    }
  }

  public class ForwardPathElementExecutor
    extends ForwardElementExecutor {

    /*
     * @return IMethodInfoProvider of the listener; null if listener does not have a provider
     */
    private IMethodInfoProvider getMethodInfoProvider( ISimulationListener listener ) {
      // Searches a tree of listeners depth-first: a RuleListener supplies its provider directly, a
      // composite returns the first non-null provider found among its children in order, and any
      // other listener gives null.
      if( listener instanceof RuleListener ) {
        return ((RuleListener)listener).getMethodInfoProvider();
      }
      else if( listener instanceof CompositeSimulationListener ) {
        for( ISimulationListener l : ((CompositeSimulationListener)listener).getListeners() ) {
          IMethodInfoProvider mip = getMethodInfoProvider( l );
          if( mip != null ) {
            return mip;
          }
        }
      }
      return null;
    }

    /*
     * Returns `true' if the method of `methodExit' is treated as empty: it is entered directly before
     * its exit and its method info does not hold a single CFG without a leader.
     * NB: The method returns `true' if no method info provider is available.
     */
    private boolean isEmptyMethod( MethodExit methodExit ) {
      if( !(_previousAddedPathElement instanceof MethodEntering) ) {
        return false;
      }
      IMethodInfoProvider mip = getMethodInfoProvider( _context.getListener() );
      IModelMethod method = methodExit.getTargetMethod();
      // A missing provider or target method leaves the result true, so the call is still simulated
      // as empty.
      if( mip != null && method != null ) {
        IMethodCfg[] cfgs = mip.getMethodInfo( method ).getCfgs();
        if( cfgs.length == 1 && cfgs[0].getLeader() == null ) {
          return false;
        }
      }
      return true;
    }

    /**
     * The order matters: the empty-method decision and simulation model come first, then the
     * non-null parameter contract, then the listener notification, constructor bookkeeping and
     * finally the base visit.
     */
    @Override
    public void visit( MethodExit methodExit ) {
      boolean emptyMethod = isEmptyMethod( methodExit );
      // True only when the method was judged empty and no simulation model processed it, in which
      // case the call's effects are approximated as an unknown method.
      boolean bEmptyMethod = PathElementSimulator.this.findAndExecuteSimulationModel( methodExit, emptyMethod );
      // In the empty branch the returned value is kept reachable and the non-null contract is
      // applied before executeEmptyMethod resets the parameter regions.
      if( bEmptyMethod ) {
        rememberReferenceToReturnedValue( methodExit );
        UMethodInfo.applyParametersNonNullContract( _context.getSimulationState(), _context, methodExit );
        PathElementSimulator.this.executeEmptyMethod( methodExit );
      }
      else {
        // A method with a body or a handled model still gets the non-null contract, but nothing
        // else is reset here.
        UMethodInfo.applyParametersNonNullContract( _context.getSimulationState(), _context, methodExit );
      }

      PathElementSimulator.this._context.getListener().methodModelSimulation( methodExit );

      // Runs for every exit; it returns early unless the target is a constructor.
      applyConstructorInfo( methodExit );

      super.visit( methodExit );
    }

    /*
     * after a constructor is executed, remember that the value of the target object was created by it
     */
    private void applyConstructorInfo(MethodExit methodExit) {
      // For a constructor, the target object's current value is recorded in the state as created
      // only by a constructor.
      IMethodCall methodCall = methodExit.getMethodCall();
      if( !methodCall.getTargetMethod().isConstructor() ) {
        return;
      }
      AbstractSimulationState abstractSimulationState = _context.getSimulationState();
      Value value =
        USimulationStateReading.getValue( abstractSimulationState,
                                          (ISimpleExpression)methodCall.getDescriptor().getTargetObject() );
      _context.getSimulationState().addValueCreatedOnlyWithConstructor( value );
    }

    /**
     * Gives the returned scalar value a fake region when the execution mode says the method stores
     * its return value. Constructors are skipped because they return no value of their own.
     */
    private void rememberReferenceToReturnedValue( MethodExit methodExit ) {
      // The frame on top of the stack is read; its method's flags decide the constructor skip and
      // its returned region is the one copied.
      IMethodVariables vars = PathElementSimulator.this._context.getSimulationState().getEnvironment().peekCallStackVariables();

      IModelMethod method = vars.getMethod();
      long mflags = method.getFlags();

      if( UFlags.isConstructor( mflags ) ) {
        //do not store return value of constructor
        return;
      }

      BinaryMethodsExecutionMode emm = PathElementSimulator.this._context.getGuide().getBinaryMethodsExecutionMode();
      IMethodStoreDescriptor mdesc = emm.getMethodStoreDescriptor( methodExit, PathElementSimulator.this._context.getSimulationState() );

      if( mdesc.isReturnValueStored() ) {
        Region retRegion = vars.getReturnedRegion();

        // Only scalar returned regions are copied; the fake region created here is not used
        // further in this method.
        if( retRegion instanceof ScalarRegion ) {
          ScalarRegion retScalarRegion = (ScalarRegion)retRegion;
          PathElementSimulator.createFakeRegion( PathElementSimulator.this._context, retScalarRegion );
        }
      }
    }
  }

  /**
   * Returns whether the exit must still be simulated as an empty method. A non-empty method gives
   * false. With model execution on, the result is true only when processSimulationModel reports
   * the model was not processed; with it off, the result is true.
   */
  private boolean findAndExecuteSimulationModel( MethodCallPathElement element, boolean bEmptyMethod ) {
    if( !bEmptyMethod ) {
      return false;
    }
    BinaryMethodsExecutionMode emm = _context.getGuide().getBinaryMethodsExecutionMode();
    if( emm.executeSimulationModel() ) {
      return !USimulationModel.processSimulationModel( element, _context );
    }
    return true;
  }

  /**
   * Models what an unknown method may do to argument i: keep it (fake region), or overwrite
   * whatever it points to. Non-lvalue arguments such as constants are left alone.
   */
  private void handleParameter( ISimpleExpression expr, IMethodDescriptor constDescr,
                                Region[] actualRegions, IModelGeneralType[] parGTypes,
                                IMethodStoreDescriptor storeDescr, String[] safelyTypes,
                                Boolean assignUnknownValuesToParams, int i ) {

    if( !(expr instanceof ILValue) ) {
      return;
    }
    ILValue parameterLValue = (ILValue)expr;

    Region actualRegion = actualRegions[i];
    // Arguments beyond the declared parameter types, such as extra varargs, fall back to the
    // argument's own type.
    IModelGeneralType parameterType =
      i < parGTypes.length ? parGTypes[i] : parameterLValue.getType();

    // the method may keep the value of the parameter
    if( storeDescr.isParameterValueStored( i ) ) {
      // A stored scalar gets a fake copy, and the listener sees a copy from the real region to the
      // fake one. A stored non-scalar, such as an array, is stored through a new reference to the
      // region.
      if( actualRegion instanceof ScalarRegion ) {
        _context.getListener().regionCopy(
          actualRegion, createFakeRegion( _context, (ScalarRegion)actualRegion ) );
      }
      else {
        Value refToArr = _context.getSimulationState().createReference( actualRegion );
        FakeRegionsFactory.create( refToArr, parameterType, _context.getSimulationState() );
      }
    }

    // If the argument refers to another region, that target can be changed by the callee;
    // otherwise only a by-value struct is handled below.
    Region targetObject = USimulationStateReading.getReferenceTarget( _context.getSimulationState(), actualRegion );
    if( targetObject != null ) {
      // A target that is an array with a known value provider is reset even when the parameter
      // type is in the retained-types list.
      boolean isArrayRegion = (targetObject instanceof ArrayRegion)
        && !USimulationState.isUnknown( ((ArrayRegion)targetObject).getValueProvider() );
      //
      // local struct/array properties
      //

      //assign unknown values only if type of parameter does not hold any value,
      //or if it is ArrayRegion whose value provider is not unknown
      if( shouldAssignUnknownValues( parameterType, false, assignUnknownValuesToParams )
        && !constDescr.getParameterDescriptor( i ).isAffected()
        && (!isSafelyType( parameterType, safelyTypes ) || isArrayRegion) ) {
        // The whole target is reset and its collection size dropped, because the callee may have
        // changed its length.
        assignUnknownValues( targetObject, new HashSet<Region>(), _context, RegionAssignmentInfo.ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD );
        _context.getSimulationState().removeCollectionSize( targetObject );
      }

      // assigning unknown values to fields of value object of parameter, when value is structure or array
      else if( !isSafelyType( parameterType, safelyTypes ) ) {
        // When the whole target is not reset but the type is not retained, only regions reachable
        // through struct fields are reset, or through the struct elements of an array.
        if( targetObject instanceof StructureRegion ) {
          handleStructParameterRegion( (StructureRegion)targetObject, safelyTypes, assignUnknownValuesToParams );
        }
        //assign unknown values for structure fields of targetObject when parameterRegion is array of structures
        else if( targetObject instanceof ArrayRegion ) {
            for( Region geRegion : ((ArrayRegion)targetObject).getSubRegions() ) {
              if( geRegion instanceof StructureRegion ) {
                handleStructParameterRegion( (StructureRegion)geRegion, safelyTypes, assignUnknownValuesToParams );
              }
            }
          }
      }

    }
    else if( actualRegion instanceof StructureRegion ) { // structure passed by value
      // A struct passed by value has no target of its own, but its pointer fields still lead to
      // regions the callee can change.
      handleStructParameterRegion( (StructureRegion)actualRegion, safelyTypes, assignUnknownValuesToParams );
    }
  }

  /**
   * Resets the regions that the struct's fields refer to, under the same type rules as parameters;
   * fields that refer to nothing are skipped.
   */
  private void handleStructParameterRegion( StructureRegion strParamRegion, String[] safelyTypes, Boolean assignUnknownValuesToParams ) {
    if( strParamRegion != null ) {
      // The keys are copied because resetting a target may remove subregions and change the key
      // set while it is iterated.
      for( IModelField para : new HashSet<IModelField>( strParamRegion.getSubRegionKeys() ) ) {
        IModelGeneralType pType = para.getGeneralType();
        Region fieldRegion = strParamRegion.getFieldRegion( para );
        Region fieldTarget = USimulationStateReading.getReferenceTarget( _context.getSimulationState(), fieldRegion );
        if( fieldTarget != null ) {
          //assign unknown values only if type of field does not hold any value,
          //or if it is ArrayRegion whose value provider is not unknown
          boolean isArrayRegion = (fieldTarget instanceof ArrayRegion)
            && !USimulationState.isUnknown( ((ArrayRegion)fieldTarget).getValueProvider() );
          if( (shouldAssignUnknownValues( pType, false, assignUnknownValuesToParams )
                && (!isSafelyType( pType, safelyTypes ) || isArrayRegion)) ) {
            assignUnknownValues( fieldTarget, new HashSet<Region>(), _context, RegionAssignmentInfo.ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD );
            _context.getSimulationState().removeCollectionSize( fieldTarget );
          }
        }
      }
    }

  }

  /**
   * Simulates empty method executing.
   * @param me MethodCallPathElement. It is element, which contain information about called method,
   *           call objects and parameters.
   */
  void executeEmptyMethod( MethodCallPathElement me ) {
    // Timing covers the whole method; the finally block stops the meter on every early return.
    _EXECUTE_EMPTY_PM.start();

    try {

      // retrieve information about passed parameters
      IMethodDescriptor constDescr = UMethodInfo.getMethodDescriptor(
        me, ModelAspectId.CONST_MODEL, _context.getGuide().getMethodInfoProvider() );

      IMethodCall mcall = me.getMethodCall();
      IMethodVariables vars = _context.getSimulationState().getEnvironment().peekCallStackVariables();

      Region[] actualRegions = vars.getActualParameterRegions();
      ISimpleExpression[] parameters = mcall.getParameters();

      IModelGeneralType[] parGTypes = mcall.getTargetMethod().getParameterGeneralTypes();

      // parameters
      BinaryMethodsExecutionMode emm = _context.getGuide().getBinaryMethodsExecutionMode();
      // Names of types whose values are kept across an unknown call; they are compared with fully
      // qualified type names in isSafelyType.
      String[] safelyTypes = FAExtensions.getSimulatorExtension()
          .getTypesRetainingValueWhenPassedToUnknownMethod();
      // Tri-state: null lets shouldAssignUnknownValues decide from the parameter type, while TRUE
      // or FALSE is used directly for non-array, non-pointer-to-constant types.
      Boolean assignUnknownValuesToParams = emm.assignUnknownValuesToParams( me );

      IMethodStoreDescriptor storeDescr = emm.getMethodStoreDescriptor( me, _context.getSimulationState() );
      // Parameters and actual regions are matched by index, so actualRegions must be at least as
      // long as parameters.
      for( int i = 0; i < parameters.length; i++ ) {
        handleParameter(
          parameters[i], constDescr, actualRegions, parGTypes, storeDescr, safelyTypes, assignUnknownValuesToParams, i );
      }

      //
      // this
      //

      ITyped callTarget = mcall.getTargetObject();

      // Without an lvalue target object only the parameters are affected.
      if( !(callTarget instanceof ILValue) ) {
        return;
      }

      // When the constant model marks the this value as affected, its fields are not reset.
      if( constDescr.getThisValueDescriptor().isAffected() ) {
        return;
      }

      ILValue callTargetLValue = (ILValue)callTarget;
      Region thisRegion = vars.getTargetObjectRegion();

      // The ordinal model is tried only for targets of the java dialect, before any field reset,
      // while the enum value is still readable.
      if( "java".equals( callTargetLValue.getType().getLanguageDialect().getId() ) ) {
        applyEnumOrdinalModel( mcall, thisRegion, vars.getReturnedRegion() );
      }

      StructureRegion botRegion = null;

      // A scalar target holds a reference, so the object is the structure it points to. A
      // structure target is the object itself. Any other region kind ends the method.
      if( thisRegion instanceof ScalarRegion ) {
        Region rv = USimulationStateReading.getReferenceTarget( _context.getSimulationState(), thisRegion );
        if( rv instanceof StructureRegion ) {
          botRegion = (StructureRegion)rv;
        }
      }
      else if( thisRegion instanceof StructureRegion ) {
        botRegion = (StructureRegion)thisRegion;
      }
      else {
        return;
      }

      // Also stops when the reference leads to no structure, or when the target type is in the
      // retained-types list.
      if( botRegion == null || isSafelyType( callTargetLValue.getType(), safelyTypes ) ) {
        return;
      }

      // getType supplies the type whose own and inherited fields are reset.
      assignUnknownValuesToThisFields( callTargetLValue, botRegion, assignUnknownValuesToParams, getType( me ) );

    }
    finally {
      _EXECUTE_EMPTY_PM.stop();
    }

  }

  /**
   * For an enum value e whose value is unknown, e.ordinal() is set to the index of the enum
   * constant holding that same value, or else constrained to differ from the indexes of constants
   * known to differ from it.
   */
  private void applyEnumOrdinalModel( IMethodCall mcall, Region thisRegion, Region ret ) {
    if( !(thisRegion instanceof ScalarRegion) || !(ret instanceof ScalarRegion) ) {
      return;
    }

    ScalarRegion thisSReg = (ScalarRegion)thisRegion;

    if( thisSReg.getType().getSimpleType() == null
      || !UFlags.isEnum( thisSReg.getType().getSimpleType().getFlags() ) ) {
      return;
    }

    IModelMethod trgm = mcall.getTargetMethod();

    // Only a no-argument method named ordinal qualifies.
    if( trgm.getParameterGeneralTypeNames().length != 0 || !"ordinal".equals( trgm.getName() ) ) {
      return;
    }

    Value thisObject = USimulationStateReading.getRegionValue( _context.getSimulationState(), thisRegion );

    if( thisObject instanceof UnknownValue ) {
      EnumOrdinalVisitor v = new EnumOrdinalVisitor( (UnknownValue)thisObject );
      // Every global simple lvalue and its region is offered to the visitor, which fills _intEqual
      // and _intNotEqual.
      _context.getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs( v );

      IModelGeneralType retType = ((ScalarRegion)ret).getType();

      // Example: with constants A, B, C listed in that order, if the global C holds this unknown
      // value, the result becomes the integer constant 2.
      if( v._intEqual != null ) {
        _context.getSimulationState().setValue(
          ret, IntegerConstant.get( retType, BigInteger.valueOf( v._intEqual.intValue() ) ) );
      }

      // The value is read again because the assignment above may have made it known; inequalities
      // are added only while it is still unknown.
      Value retValue = USimulationState.getRegionValue( _context, ret );
      if( retValue instanceof UnknownValue ) {
        for( Integer i : v._intNotEqual ) {
          _context.getSimulationState().assertNotEquality( _context, (UnknownValue)retValue, IntegerConstant.get( retType,
            BigInteger.valueOf( i.intValue() ) ) );
        }
      }
    }
  }

  /**
   * Matches global enum constants against one unknown enum value, using equality for an exact
   * match and NotEqualAssertion facts for exclusions.
   */
  private final class EnumOrdinalVisitor
    implements ISimpleLValueRegionVisitor {
    
    private final UnknownValue _value;

    /**
     * The values known to differ from _value, taken from its facts in the constructor.
     */
    private Set<Value> _valuesNotEqual = new HashSet<>();
    
    private EnumOrdinalVisitor( UnknownValue value ) {
      _value = value;
      
      Collection<IFact> facts = PathElementSimulator.this._context.getSimulationState().getFacts( _value );

      for( IFact f : facts ) {
        if( f instanceof NotEqualAssertion ) {
          NotEqualAssertion nea = (NotEqualAssertion)f;
          // The assertion may name _value on either side, so the other operand is the one kept.
          _valuesNotEqual.add( _value.equals( nea.getFirstOperand() ) ? nea.getSecondOperand()
                                                                      : nea.getFirstOperand() );
        }
      }
    }

    /**
     * Index of the constant holding _value; if several globals match, the last one visited wins.
     */
    private Integer _intEqual = null;
    /**
     * A TreeSet, so duplicate indexes collapse and the inequalities are added in ascending order.
     */
    private Set<Integer> _intNotEqual = new TreeSet<Integer>();

    /**
     * Returns the position of the field named like the global among its type's fields, counting
     * from 0. A non-simple type or a missing name gives null.
     */
    private Integer findEnumValue( GlobalVariable name ) {
      Integer i = Integer.valueOf( 0 );
      IModelGeneralType type = name.getType();

      if( type.isSimple() ) {
        for( IModelField f : type.getSimpleType().getFields() ) {
          if( f.getName().equals( name.getName() ) ) {
            return i;
        }
          i = Integer.valueOf( i.intValue() + 1 );
      }
      }
      return null;
    }

    /**
     * Each simple lvalue is cast to GlobalVariable, so only global lvalues may be visited. Pairs
     * without a value or without a matching field are ignored.
     */
    @Override
    public void visit( ISimpleLValue simplelValue, Region region ) {
      Value value =
        USimulationStateReading.getRegionValue( PathElementSimulator.this._context.getSimulationState(), region );
      Integer val = findEnumValue( (GlobalVariable)simplelValue );

      if( value == null || val == null ) {
        return;
      }

      if( value.equals( _value ) ) {
        _intEqual = val;
      }
      else if( _valuesNotEqual.contains( value ) ) {
        _intNotEqual.add( val ); 
      }
    }
  };

  /**
   * The path element's target method is preferred; the call's target method is used when it is
   * null.
   */
  private static IModelType getType( MethodCallPathElement me ) {
    IModelMethod method = me.getTargetMethod();
    if( method != null ) {
      return method.getDeclaringType();
    }
    else {
      return me.getMethodCall().getTargetMethod().getDeclaringType();
    }
  }

  /*
   * Assigns unknown values to instance fields of this object.
   */
  private void assignUnknownValuesToThisFields( ILValue callTargetLValue, StructureRegion region,
                                                        Boolean assignUnknownValuesToParams,
                                                        IModelType startType ) {

    // Target objects use isTargetObject = true, so with a null mode flag their fields are reset
    // whatever the target type.
    IModelGeneralType pType = callTargetLValue.getType();

    if( !shouldAssignUnknownValues( pType, true, assignUnknownValuesToParams ) ) {
      return;
    }

    // assign unknown values to fields declared in this type
    assignUnknownValuesToFieldsOfType( region, startType );

    // assign unknown values to inherited fields
    for( IModelType t : startType.getAllSupertypes() ) {
      // Fields of every supertype are reset too, since the callee may change inherited state.
      assignUnknownValuesToFieldsOfType( region, t );
    }
  }

  /**
   * Final and const fields keep their values. Non-final fields are reset one by one.
   */
  private void assignUnknownValuesToFieldsOfType( StructureRegion region, IModelType startType ) {
    for( IModelField f : startType.getFields() ) {

      long flags = f.getFlags();
      if( UFlags.isFinal( flags ) || UFlags.isConst( flags ) ) {
        continue;
      }

      Region fRegion;
      // When the guide initializes unused fields, the field region is requested from the
      // simulation state; otherwise only a region already present in the structure is reset, and a
      // null one is skipped.
      if( _context.getGuide().initializeNotUsedFields() ) {
        fRegion = _context.getSimulationState().getFieldRegion( region, f );
        assignUnknownValues( fRegion, _context );
        }
      else {
        fRegion = region.getFieldRegion( f );
        if( fRegion != null ) {
          assignUnknownValues( fRegion, _context );
        }
      }
    }
  }

  /**
   * Starts a reset with a fresh visited set and reports nothing but the MODEL flag to the
   * listener.
   */
  public static void assignUnknownValues( Region objectRegion, ISimulationContext context ) {
    assignUnknownValues( objectRegion, new HashSet<Region>(), context );
  }

  /**
   * Resets one region and what it reaches. The shared flag becomes false when some nested region
   * cannot be removed, which stops value resets and region removals for the rest of that
   * traversal.
   */
  private static class AssignUnknownValuesRegionVisitor
    implements IRegionVisitor {
    private final ISimulationContext _context;
    private final MutableBoolean _shouldAssignUnknownValue;
    /**
     * Shared with the recursive assignUnknownValues calls so that cyclic references end instead of
     * recursing forever.
     */
    private final Set<Region> _visited;
    
    private AssignUnknownValuesRegionVisitor( ISimulationContext context,
                                              MutableBoolean shouldAssignUnknownValue,
                                              Set<Region> visited ) {
      _context = context;
      _shouldAssignUnknownValue = shouldAssignUnknownValue;
      _visited = visited;
    }
    
    @Override
    public void visitStructureRegion( StructureRegion objectRegion ) {
      // A structure without a type is left unchanged and leaves the flag true.
      RefineableType refineableType = objectRegion.getType();

      if( refineableType == null ) {
        return; // type of structure is not defined
      }
      
      // The subregions are copied in order because the loop removes bindings and regions from the
      // structure.
      for( Region subRegion : new LinkedHashSet<Region>( objectRegion.getSubRegions() ) ) {
        Set<SubRegionBinding> subRegionBindings = _context.getSimulationState()._subRegionBindingMap.getSubRegionBindings( subRegion );
        if( subRegionBindings == null ) {
          continue;
        }
        for( SubRegionBinding subRegionBinding : subRegionBindings ) {
          Region fieldRegion = subRegionBinding.getRegion();
          // Final and const fields are skipped and neither reset nor removed.
          if( subRegionBinding instanceof FieldBinding ) {
            long flags = ((FieldBinding)subRegionBinding).getSourceField().getFlags();
            if( UFlags.isFinal( flags ) || UFlags.isConst( flags ) ) {
              continue;
            }
          }
          // A field is reset recursively and removed only while the flag is still true. A field
          // the guide keeps sets the flag to false for the whole traversal.
          if( _context.getGuide().canBeRemoved( fieldRegion ) ) {
            _shouldAssignUnknownValue.and( assignUnknownValues( fieldRegion, _visited, _context ) );
            if( _shouldAssignUnknownValue.getValue() ) {
              _context.getSimulationState()._subRegionBindingMap.removeSubRegion( subRegionBinding.getContainingRegion(),
                                                                    fieldRegion );
              SimulationState.removeRegion( fieldRegion, _context );
            }
          }
          else {
            _shouldAssignUnknownValue.setValue( false );
          }
        }
      }
    }

    @Override
    public void visitScalarRegion( ScalarRegion scalarRegion ) {
      Region targetRegion = USimulationStateReading.getReferenceTarget( _context.getSimulationState(), scalarRegion );
      // A reference to an array whose elements cannot all be removed is left as it is, together
      // with the reference.
      if( targetRegion instanceof ArrayRegion && !canBeRemoved( (ArrayRegion)targetRegion ) ) {
        return;
      }
      // assign unknown values to the target of the reference
      if( targetRegion != null ) {
        // The referenced region is reset first; its result is combined into the flag that decides
        // whether this scalar is reset.
        _shouldAssignUnknownValue.and( assignUnknownValues( targetRegion, _visited, _context ) );
      }
      assignUnknownValue( scalarRegion, null );
    }

    /**
     * An array whose elements cannot all be removed is left untouched. Otherwise every element
     * binding is removed, along with its index entry in _indexArraysMap.
     */
    @Override
    public void visitArrayRegion( ArrayRegion arrayRegion ) {
      if( !canBeRemoved( arrayRegion ) ) {
        return;
      }

      _context.getSimulationState()._subRegionBindingMap.removeSubRegions( arrayRegion,
                                                          new SubRegionBindingMap.ISubRegionBindingRemovalVisitor() {
        @Override
        public void visit( SubRegionBinding subRegionBinding ) {
          ((MultiMap)_context.getSimulationState()._indexArraysMap).remove( subRegionBinding.getSubRegionKey() );

          Region subRegion = subRegionBinding.getRegion();
          // Each element is reset recursively and removed only while the flag is still true; an
          // element the guide keeps sets the flag to false.
          if( _context.getGuide().canBeRemoved( subRegion ) ) {
            _shouldAssignUnknownValue.and( assignUnknownValues( subRegion, _visited, _context ) );
            if( _shouldAssignUnknownValue.getValue() ) {
              _context.getSimulationState()._subRegionBindingMap.removeSubRegion( subRegionBinding.getContainingRegion(),
                                                                    subRegion );
              SimulationState.removeRegion( subRegion, _context );
            }
          }
          else {
            _shouldAssignUnknownValue.setValue( false );
          }
        }
      } );
      assignUnknownValue( arrayRegion, _context.getSimulationState().createUnknownValue() );
    }

    /**
     * True only when the guide allows removing every element; an array without subregions gives
     * true.
     */
    private boolean canBeRemoved( ArrayRegion arrayRegion ) {
      boolean canBeRemoved = true;
      for( Region subRegion : arrayRegion.getSubRegions() ) {
        if( !_context.getGuide().canBeRemoved( subRegion ) ) {
          canBeRemoved = false;
          break;
        }
      }
      return canBeRemoved;
    }

    /**
     * The region is set to a null value, which clears it in the state. This happens only while the
     * flag is true and the region currently has a value.
     */
    private void assignUnknownValue( Region region, UnknownValue targetValue ) {
      if( !_shouldAssignUnknownValue.getValue() ) {
        return;
      }
      if( _context.getSimulationState().getValue( region ) == null ) {
        return;
      }
      _context.getSimulationState().setValue( region, null, _context );
    }
  };

  private static boolean assignUnknownValues( Region objectRegion, Set<Region> visited, ISimulationContext context ) {
    return assignUnknownValues( objectRegion, visited, context, 0 );
  }

  /**
   * Returns true when the region and everything it reaches were reset. A region already in visited
   * counts as done and returns true.
   */
  private static boolean assignUnknownValues( Region objectRegion,
                                              Set<Region> visited,
                                              ISimulationContext context,
                                              long regionAssignementInfoFlags ) {
    if( !visited.add( objectRegion ) ) {
      return true; // region was already visited
    }
    // Each call has its own flag. The parent combines the returned result into its own flag with
    // and.
    MutableBoolean shouldAssignUnknownValue = new MutableBoolean( true );
    objectRegion.accept( new AssignUnknownValuesRegionVisitor( context, shouldAssignUnknownValue, visited ) );

    // Only a complete reset is reported: the MODEL bit is added to the caller's flags and the
    // listener receives the shared unknown value.
    if( shouldAssignUnknownValue.getValue() ) {
      regionAssignementInfoFlags |= RegionAssignmentInfo.MODEL;
      context.getListener().regionAssignment( objectRegion, _UNKNOWN_VALUE,
                                               RegionAssignmentInfo.getOrCreate( regionAssignementInfoFlags ) );
    }

    return shouldAssignUnknownValue.getValue();
  }

  /**
   * A single shared instance used only as the value reported to the listener.
   */
  private static final Value _UNKNOWN_VALUE = new UnknownValue();

  /**
   * A type is retained when its simple type's fully qualified name is in the list. A by-ref type
   * is checked through its element type, so a reference to a listed type is retained as well. A
   * null type is not retained.
   */
  private static boolean isSafelyType( IModelGeneralType modelGeneralType, String[] safelyTypes ) {
    if( modelGeneralType == null ) {
      return false;
    }
    IModelType simpleType = modelGeneralType.getSimpleType();
    if( simpleType != null ) {
      for( String safeType : safelyTypes ) {
        if( safeType.equals( UModelType.getFullyQualifiedName( simpleType ) ) ) {
          return true;
        }
      }
    }
    if( modelGeneralType.isByRef() ) {
      return isSafelyType( modelGeneralType.getElementType(), safelyTypes );
    }
    return false;
  }

  /*
   * Checks if unknown values should be assigned to a value of the given type
   */
  private static boolean shouldAssignUnknownValues( IModelGeneralType parameterType, 
                                                    boolean isTargetObject, 
                                                    Boolean assignUnknownValuesToParams ) {
    // A pointer to constant data is never reset. An array is reset unless its element type is
    // const, whatever the mode flag says.
    if( UModelGeneralType.isPointerToConstant( parameterType ) ) {
      return false;
    }
    if( parameterType.isArray() ) {
      return !UModelGeneralType.isConst( UModelGeneralType.getArrayElementType( parameterType ) );
    }

    // With no explicit mode, only target objects, pointers, by-ref types and reference types are
    // reset; a plain value parameter is not, since the callee gets a copy.
    if( assignUnknownValuesToParams == null ) {
      return isTargetObject || UModelGeneralType.isPointerOrByRef( parameterType ) || parameterType.isReference();
    }
    return assignUnknownValuesToParams;
  }

  /**
   * Meter that times executeEmptyMethod, registered through UProfiler under the method's name.
   */
  private static final PerformanceMeter _EXECUTE_EMPTY_PM =
    UProfiler.getMeter( "PathElementSimulator.executeEmptyMethod" );
}
