/*
 * Implements a rule that reports a buffer-writing call whose input may be tainted and may not fit
 * into the destination buffer. The suspicious-point matcher starts at a method entry of a call
 * modeled as a buffer write. It records the buffer, the input and their length regions in four
 * tracked sets of a shared rule state. The violation detector then walks the path element by
 * element. It marks the input as tainted where a tainting call or a tainted-parameter scope
 * touches it, and it narrows the buffer and input size intervals from the inequalities graph. The
 * path is finished early once the input is proven to fit, and a violation is reported once the
 * input is tainted and the sizes allow no such proof.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.StringOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SpecialEqualityFact;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.backward.array.UnknownValuesInterval;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedBufferInputModelInterpreter.BufferWriteDescriptor;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ModelModifier;
import com.ellelia.flowanalysis.common.language.matchers.ModifiersMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class TaintedBufferInputRuleEnforcer extends BackwardSimulationBasedRuleEnforcer
{
  /**
   * Matcher for calls whose returned value or parameters become tainted; its associated object is
   * a TaintedDataMethodDescriptor that says which parameters and whether the returned value are
   * affected.
   */
  private final IMethodCallMatcher _taintingMethodCallMatcher;
  /**
   * Matcher for methods whose own parameters are tainted on entry; it is consulted when a
   * parameter scope starts.
   */
  private final AbstractMethodMatcher _taintingParametersMatcher;
  /**
   * Matcher built from the BUFFER_USAGE modeler; its associated object for a call names the buffer
   * and input expressions of that write.
   */
  private final MethodCallMatcher<BufferWriteDescriptor> _bufferWriteMethodsModeler;

  protected TaintedBufferInputRuleEnforcer( ParameterizableMap properties, IModelersBuilder<BufferWriteDescriptor> modelersBuilder,
                                            TaintedDataMatchersBundle taintedDataMatchersBundle )
  {
    super( properties );
    _taintingMethodCallMatcher = taintedDataMatchersBundle.getTaintingMethodsMatcher();
    _taintingParametersMatcher = taintedDataMatchersBundle.getTaintedParametersMatcher();
    _bufferWriteMethodsModeler = new MethodCallMatcher<>( modelersBuilder.getModeler( ModelAspectId.BUFFER_USAGE ) );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState )
  {
    return new TaintedBufferInputSuspiciousPointMatcher( ruleState );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState )
  {
    return new TaintedBufferInputViolationDetector( ruleState );
  }

  @Override
  public boolean usesSlices()
  {
    return true;
  }

  /**
   * Detector side of the rule: it watches each path element for taint sources, keeps the size
   * intervals current and decides when to finish the path or report.
   */
  private class TaintedBufferInputViolationDetector extends BackwardViolationDetector
  {
    protected TaintedBufferInputViolationDetector( RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public void preInitialization( IPathElement pathElement )
    {
      checkIfNeedToPreserveInequalitiesGraphState( pathElement );
      super.preInitialization( pathElement );
    }

    /**
     * Writing an element of the tracked buffer can change what the inequalities graph knows about
     * each unknown buffer length. This method saves the current bounds of every unknown length in
     * the buffer-length set, and recoverInequalityGraph puts them back in postSimulation. Only
     * writes through an ArrayElementAccess whose array region is in the buffer set trigger this.
     */
    private void checkIfNeedToPreserveInequalitiesGraphState( IPathElement pathElement )
    {
      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, new ILValueVisitor()
      {
        @Override
        public void visit( ILValue lvalue )
        {
          if( lvalue instanceof ArrayElementAccess )
          {
            ArrayElementAccess arrayAccess = (ArrayElementAccess)lvalue;
            TaintedBufferInputRuleState state = (TaintedBufferInputRuleState)getState();
            Region arrayRegion = USimulationStateReading.getRegion( state.getSimulationState(), arrayAccess.getArray() );
            if( state.getBufferTrackedSet().contains( arrayRegion ) )
            {
              for( Region region : state.getBufferLengthTrackedSet() )
              {
                Value lengthValue = state.getSimulationState().getValue( region );
                if( lengthValue instanceof UnknownValue )
                {
                  state.preserveVertex( (UnknownValue)lengthValue );
                }
              }
            }
          }
        }
      } );
    }

    /**
     * The intervals are refreshed before the taint check so that bounds from the preceding element
     * are in place before the superclass simulates this element.
     */
    @Override
    public boolean preSimulation( IPathElement pathElement )
    {
      TaintedBufferInputRuleState state = (TaintedBufferInputRuleState)getState();
      state.updateBufferInterval();
      state.updateBufferInputInterval();

      checkIfInputIsTainted( pathElement );
      return super.preSimulation( pathElement );
    }

    /**
     * Order matters here: the visitor first adds arrays aliased through element accesses to the
     * input set, then the saved length bounds are restored, and only then are the intervals
     * recomputed from the restored graph. If the input is proven to fit (check result TRUE), the
     * path is finished because no overflow can be reported on it.
     */
    @Override
    public void postSimulation( IPathElement pathElement )
    {
      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, new LValueVisitor() );
      TaintedBufferInputRuleState state = (TaintedBufferInputRuleState)getState();
      state.recoverInequalityGraph();
      state.updateBufferInterval();
      state.updateBufferInputInterval();

      Boolean checkResult = state.bufferInputSizeCheckResult();
      if( checkResult != null && checkResult )
      {
        getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
      }

      super.postSimulation( pathElement );
    }

    /**
     * Dispatches on the element kind: a method exit checks the returned value of a tainting call,
     * a method entry checks its parameters, and any other scope start checks tainted method
     * parameters.
     */
    private void checkIfInputIsTainted( IPathElement pathElement )
    {
      if( pathElement instanceof MethodExit )
      {
        checkMethodExit( (MethodExit)pathElement );
      }
      else if( pathElement instanceof MethodEntering )
      {
        checkMethodEntering( (MethodEntering)pathElement );
      }
      else if( pathElement instanceof IScopeStart )
      {
        checkScopeStart( (IScopeStart)pathElement );
      }
    }

    /**
     * Reacts to each new formula fact. A binary fact whose left side is referred to by a buffer or
     * buffer-length region turns off the use of inequalities for the buffer, so isBufferSizeKnown
     * then depends on a fixed size alone. A set fact on the input region gives the input length.
     */
    @Override
    public void formulaFactFound( Region lhsReg, Formula formula )
    {
      TaintedBufferInputRuleState state = (TaintedBufferInputRuleState)getState();
      Collection<Region> regions = state.getSimulationState().getReferringRegions( formula.getLeftHandSide() );
      for( Region region : regions )
      {
        if( state.getBufferTrackedSet().contains( region ) || state.getBufferLengthTrackedSet().contains( region ) )
        {
          if( formula instanceof BinaryExpressionFact )
          {
            state.useInequalitiesForBuffer( false );
          }
        }
      }
      if( state.getBufferInputTrackedSet().contains( lhsReg ) )
      {
        if( formula instanceof NAryExpressionFact )
        {
          NAryExpressionFact naryFact = (NAryExpressionFact)formula;
          NAryExpression expression = naryFact.getExpression();
          // For a fact x -> set(y, 3), the regions that refer to the value 3 join the input-length
          // set; the interval is recomputed at once and the path ends if the input now provably
          // fits.
          if( expression.getFunction().getOperator().equals( StringOperator.SET ) )
          {
            // there is fact x -> set(y, 3) for instance
            regions = state.getSimulationState().getReferringRegions( expression.getOperands()[ 1 ] );
            // the second operand of set is taken as the length of the buffer input
            state.getBufferInputLengthTrackedSet().addAll( regions );
            state.updateBufferInputInterval();
            Boolean checkResult = state.bufferInputSizeCheckResult();
            if( checkResult != null && checkResult )
            {
              getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
            }
          }
        }
      }
      super.formulaFactFound( lhsReg, formula );
    }

    /**
     * Only scopes that open a method's parameters matter. If the method is a tainted-parameter
     * method, the input is tainted as soon as one region reached from its parameters or this is in
     * the input set. Otherwise aggressive mode may still treat the parameters as tainted.
     */
    private void checkScopeStart( IScopeStart pathElement )
    {
      VariableVisibilityScope scope = pathElement.getScope();
      if( !( scope instanceof MethodParameterScope ) )
      {
        return;
      }

      MethodParameterScope parametersScope = (MethodParameterScope)scope;
      TaintedDataMethodDescriptor descriptor =
        (TaintedDataMethodDescriptor)_taintingParametersMatcher.getAssociatedObject( parametersScope.getMethod() );
      if( descriptor == null )
      {
        if( TaintedBufferInputRuleEnforcer.this.isAggressiveMode() )
        {
          checkAgressiveModeScopeStart( pathElement );
        }
        return;
      }

      TaintedBufferInputRuleState ruleState = (TaintedBufferInputRuleState)getState();
      Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER
        .getAffectedRegions( parametersScope, descriptor, ruleState.getSimulationContext() );
      TrackedSet bufInputTrackedSet = ruleState.getBufferInputTrackedSet();
      for( Region region : affectedRegions )
      {
        if( bufInputTrackedSet.contains( region ) )
        {
          ruleState.setBufferInputAsTainted();
          break;
        }
      }
    }

    /**
     * Aggressive-mode fallback: the method must match a pattern built by createConstructor with
     * the PUBLIC modifier, and then the first parameter whose region is in the input set taints
     * the input. That region is also added to the presentation set. The matcher is rebuilt on
     * every call.
     */
    private void checkAgressiveModeScopeStart( IScopeStart pathElement )
    {
      VariableVisibilityScope scope = pathElement.getScope();
      if( !( scope instanceof MethodParameterScope ) )
      {
        return;
      }
      MethodParameterScope parametersScope = (MethodParameterScope)scope;
      AbstractMethodMatcher<Object> agressiveMatcher = ModifiersMethodMatcher.create(
        MatchedMethodPattern.createConstructor( 0, new String[ 0 ], new ModelModifier[] { ModelModifier.PUBLIC } ) );
      if( !agressiveMatcher.match( parametersScope.getMethod() ) )
      {
        return;
      }

      TaintedBufferInputRuleState ruleState = (TaintedBufferInputRuleState)getState();
      TrackedSet bufInputTrackedSet = ruleState.getBufferInputTrackedSet();

      for( IParameter param : parametersScope.getParameters() )
      {
        Region region = getState().getSimulationState().getEnvironment().getRegion( param );
        if( bufInputTrackedSet.contains( region ) )
        {
          getPresentationTrackedSet().add( region );
          ruleState.setBufferInputAsTainted();
          break;
        }
      }
    }

    /**
     * For a tainting call being entered, the parameters are scanned in index order. The first
     * parameter that the descriptor marks as affected, that is an lvalue and that resolves to the
     * tracked input taints the input and ends the scan. The double-deref flag lets a pointer to
     * the input's reference also count.
     */
    private void checkMethodEntering( MethodEntering methodEntering )
    {
      TaintedBufferInputRuleState ruleState = (TaintedBufferInputRuleState)getState();

      Object associatedObject = _taintingMethodCallMatcher.getAssociatedObject( methodEntering.getMethodCall(),
        methodEntering.getTargetMethod(), ruleState.getSimulationState() );
      if( associatedObject instanceof TaintedDataMethodDescriptor )
      {
        TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor)associatedObject;
        IMethodCall methodCall = methodEntering.getMethodCall();
        for( int i = 0; i < methodCall.getParameters().length; i++ )
        {
          if( descriptor.getParameterDescriptor( i ).areAnyAffected() )
          {
            ISimpleExpression taintedParameter = methodCall.getParameters()[ i ];

            if( taintedParameter instanceof ILValue && ruleState.isTrackedBufferInput( (ILValue)taintedParameter,
              descriptor.getParameterDescriptor( i ).isDoubleDerefAffected() ) )
            {
              ruleState.setBufferInputAsTainted();
              // for presentation purposes
              Region region =
                USimulationStateReading.getRegion( ruleState.getSimulationState(), (ILValue)taintedParameter );
              getPresentationTrackedSet().add( region );
              return;
            }
          }
        }
      }
    }

    /**
     * The descriptor is fetched and the call is matched again with the same arguments. The input
     * is tainted only if the descriptor marks the returned value as affected and the variable the
     * call defines resolves to the tracked input.
     */
    private void checkMethodExit( MethodExit pathElement )
    {
      TaintedBufferInputRuleState ruleState = (TaintedBufferInputRuleState)getState();

      Object associatedObject = _taintingMethodCallMatcher.getAssociatedObject( pathElement.getMethodCall(),
        pathElement.getTargetMethod(), ruleState.getSimulationState() );
      if( associatedObject instanceof TaintedDataMethodDescriptor )
      {
        TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor)associatedObject;
        IMethodCall methodCall = pathElement.getMethodCall();
        if( _taintingMethodCallMatcher.match( pathElement.getMethodCall(), pathElement.getTargetMethod(), ruleState.getSimulationState() ) )
        {
          if( descriptor.getReturnedValueDescriptor().areAnyAffected()
            && ruleState.isTrackedBufferInput( methodCall.getDefinedVariable(),
            descriptor.getReturnedValueDescriptor().isDoubleDerefAffected() ) )
          {
            // for presentation purposes
            Region region =
              USimulationStateReading.getRegion( ruleState.getSimulationState(), methodCall.getDefinedVariable() );
            getPresentationTrackedSet().add( region );
            ruleState.setBufferInputAsTainted();
          }
        }
      }
    }

    /**
     * Processing of a path stops as soon as isViolationDetected returns true, so at most one
     * report is made per path.
     */
    @Override
    public boolean shouldProcessFurther()
    {
      return super.shouldProcessFurther() && !isViolationDetected();
    }

    /**
     * A path whose first element is a method exit never reports. Otherwise a report needs a
     * tainted input and no fact tying the input length to other values. The size check must also
     * not be TRUE, and either the buffer size must be known or the check must be FALSE. For
     * example, with a buffer of fixed size 8 and an input of unknown size, the check is null and
     * the size is known, so a report follows.
     */
    private boolean isViolationDetected()
    {
      if( getState().getPath().getFirstPathElement() instanceof MethodExit )
      {
        return false;
      }
      TaintedBufferInputRuleState ruleState = (TaintedBufferInputRuleState)getState();
      Boolean checkResult = ruleState.bufferInputSizeCheckResult();
      if( ruleState.isBufferInputTainted()
          && ( !ruleState.containsFactRefferingToInputLength() ) )
      {
        // A true check result blocks the report; otherwise a known buffer size or a false result
        // leads to a report with the sizes formatted below.
        if( !Boolean.TRUE.equals( checkResult )
            && ( ruleState.isBufferSizeKnown() || ( checkResult != null && !checkResult ) ) )
        // either bufferSize is known or it is at least smaller than user input
        {
          reportBufferOverflow( ruleState );
          return true;
        }
      }
      return false;
    }

    /**
     * Chooses one of four message patterns. Pattern 3 is used for a fixed buffer size with an
     * input size, 1 for a buffer interval with an input size, 2 for a fixed size without an input
     * size, and 0 for neither. No violation is reported when the buffer interval is still [0,
     * INF], because then getSizeFromInterval gives null.
     */
    private void reportBufferOverflow( TaintedBufferInputRuleState ruleState )
    {
      final String bufferSize;
      if( ruleState.getBufferFixedSize() != null )
      {
        bufferSize = ruleState.getBufferFixedSize().toString();
      }
      else
      {
        bufferSize = getSizeFromInterval( ruleState.getBufferInterval(), ruleState.getBufferName() );
      }
      if( bufferSize == null )
      {
        return;
      }
      final String inputSize;
      if( ruleState.getBufferInputFixedSize() != null )
      {
        inputSize = String.format( "%s=%s", ruleState.getBufferInputName(), ruleState.getBufferInputFixedSize().toString() );
      }
      else
      {
        inputSize = getSizeFromInterval( ruleState.getBufferInputInterval(), ruleState.getBufferInputName() );
      }
      String errorMessage;
      if( inputSize != null )
      {
        if( ruleState.isBufferSizeFixed() )
        {
          errorMessage = UFormat.format( TaintedBufferInputRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 3 ],
            new Object[] { ruleState.getBufferName(), bufferSize, inputSize } );
        }
        else
        {
          errorMessage = UFormat.format( TaintedBufferInputRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 1 ],
            new Object[] { bufferSize, inputSize } );
        }
      }
      else
      {
        if( ruleState.isBufferSizeFixed() )
        {
          errorMessage = UFormat.format( TaintedBufferInputRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 2 ],
            new Object[] { ruleState.getBufferName(), bufferSize, ruleState.getBufferInputName() } );
        }
        else
        {
          errorMessage = UFormat.format( TaintedBufferInputRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[ 0 ],
            new Object[] { bufferSize, ruleState.getBufferInputName() } );
        }
      }
      Violation violation = new Violation( getPath(), getPath().getViolationBeginningPointer(),
        TaintedBufferInputRuleEnforcer.this, errorMessage, 'P' );
      TaintedBufferInputRuleEnforcer.this.reportViolation( violation );
    }

    /**
     * Returns null when the interval carries no information, that is low bound 0 and high bound
     * +infinity. Otherwise the result reads like "4 <= buf <= INF", with INF written for an
     * unbounded high end.
     */
    private String getSizeFromInterval( UnknownValuesInterval bufferInterval, String bufferName )
    {
      if( bufferInterval.getHighBound().getConstant().equals( UIntegerInterval.PLUS_INFINITY ) &&
          bufferInterval.getLowBound().getConstant().equals( BigInteger.ZERO ) )
      {
        return null;
      }
      String highBound = !bufferInterval.getHighBound().getConstant().equals( UIntegerInterval.PLUS_INFINITY )
        ? bufferInterval.getHighBound().toString() : "INF";
      return String.format( "%s <= %s <= %s", bufferInterval.getLowBound(), bufferName, highBound );
    }

    /**
     * Applies addArrayElementAccess to each array element access written by the element, so
     * aliases of the input array become tracked.
     */
    private class LValueVisitor implements ILValueVisitor
    {
      @Override
      public void visit( ILValue lvalue )
      {
        if( lvalue instanceof ArrayElementAccess )
        {
          Region region = USimulationStateReading.getRegion( getState().getSimulationState(), lvalue );
          addArrayElementAccess( region, getState(), (ArrayElementAccess)lvalue );
        }
      }
    }

  }

  /**
   * When the region of an element access is in the input set, every region that refers to the
   * accessed array's value is added, and so is that value's reference target. For example, after
   * buffer2 = buffer1, an access through buffer1 also brings buffer2's region into the set. A null
   * region is ignored.
   */
  static void addArrayElementAccess( Region region, RuleState genericRuleState, ArrayElementAccess arrayElementAccess )
  {
    if( region != null )
    {
      final TaintedBufferInputRuleState ruleState = (TaintedBufferInputRuleState)genericRuleState;
      TrackedSet trackedSet = ruleState.getBufferInputTrackedSet();
      if( trackedSet.contains( region ) )
      {
        // tracking additional array for cases like char *buffer2 = buffer1; buffer1[i];
        Value arrayValue =
          USimulationStateReading.getValue( ruleState.getSimulationState(), arrayElementAccess.getArray() );
        Collection<Region> regions = ruleState.getSimulationState().getReferringRegions( arrayValue );
        for( Region tempRegion : regions )
        {
          ruleState.getBufferInputTrackedSet().add( tempRegion );
        }
        Region refTarget = ruleState.getSimulationState().getReferenceTarget( arrayValue );
        if( refTarget != null )
        {
          ruleState.getBufferInputTrackedSet().add( refTarget );
        }
      }
    }
  }

  /**
   * Only method entries can start a path for this rule, matching the check in the suspicious-point
   * matcher.
   */
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement pathElement )
  {
    return pathElement instanceof MethodEntering;
  }

  /**
   * Seeds the rule state at the buffer-writing call. Both the buffer and the input expression must
   * resolve to a region; otherwise nothing is tracked for that call.
   */
  private class TaintedBufferInputSuspiciousPointMatcher extends BackwardSuspiciousPointMatcher
  {
    protected TaintedBufferInputSuspiciousPointMatcher( RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public void preInitialization( IPathElement pathElement )
    {
      if( pathElement instanceof MethodEntering )
      {
        final MethodEntering methodEntering = (MethodEntering)pathElement;
        BufferWriteDescriptor writerDesc = (BufferWriteDescriptor)_bufferWriteMethodsModeler.getAssociatedObject( methodEntering.getMethodCall(),
          methodEntering.getTargetMethod(), getSimulationContext().getSimulationState() );
        if( writerDesc == null )
        {
          return;
        }
        // Both expressions are cast to ILValue in addArrayExpression; getRegion is non-null only
        // for named variables and array element accesses, so reaching that cast requires one of
        // these two kinds.
        ISimpleExpression bufferExpression = writerDesc.getBuffer( methodEntering.getMethodCall() );
        ISimpleExpression bufferInputExpression = writerDesc.getBufferInput( methodEntering.getMethodCall() );
        Region bufferInputRegion = getRegion( bufferInputExpression );
        Region bufferRegion = getRegion( bufferExpression );
        if( bufferRegion != null && bufferInputRegion != null )
        {
          TaintedBufferInputRuleState state = (TaintedBufferInputRuleState)getState();
          addArrayExpression( (ILValue)bufferExpression, state.getBufferTrackedSet(), state.getBufferLengthTrackedSet() );
          state.setBufferName( getBufferInputName( bufferExpression ) );
          addArrayExpression( (ILValue)bufferInputExpression, state.getBufferInputTrackedSet(),
            state.getBufferInputLengthTrackedSet() );
          state.setBufferInputName( getBufferInputName( bufferInputExpression ) );
          if( bufferInputExpression instanceof ArrayElementAccess )
          {
            addArrayElementAccess( bufferInputRegion, getState(), (ArrayElementAccess)bufferInputExpression );
          }
        }
      }
      super.preInitialization( pathElement );
    }

    /**
     * Resolves named variables and array element accesses through the simulation context; any
     * other expression kind, such as a constant, yields null.
     */
    public Region getRegion( ISimpleExpression expression )
    {
      if( expression instanceof INamedVariable )
      {
        return USimulationState.getRegion( getSimulationContext(), (INamedVariable)expression );
      }
      else if( expression instanceof ArrayElementAccess )
      {
        return USimulationState.getRegion( getSimulationContext(), (ArrayElementAccess)expression );
      }
      else
      {
        return null;
      }
    }

    /**
     * For an element access the name of the underlying array is used, recursing through nested
     * accesses, for example a[i][j] gives "a". Any other expression is named "unknown".
     */
    public String getBufferInputName( ISimpleExpression bufferInputExpression )
    {
      if( bufferInputExpression instanceof INamedVariable )
      {
        return ( (INamedVariable)bufferInputExpression ).getName();
      }
      else if( bufferInputExpression instanceof ArrayElementAccess )
      {
        ILValue arrayElement = ( (ArrayElementAccess)bufferInputExpression ).getArray();
        return getBufferInputName( arrayElement );
      }
      return "unknown";
    }

    /**
     * Tracks an array under a fresh uninitialized integer-typed region that holds the expression's
     * current value, next to the expression's own scalar region and its array target. If the array
     * length is an unknown value, a second fresh region holding it, plus every region that refers
     * to it, goes into the length set. A constant length is instead read later straight from the
     * ArrayRegion.
     */
    public void addArrayExpression( ILValue arrayExpression, TrackedSet arrayTrackedSet, TrackedSet arrayLengthTrackedSet )
    {
      TaintedBufferInputRuleState state = (TaintedBufferInputRuleState)getState();
      SimulationState simulationState = state.getSimulationState();
      ISimulationContext context = getSimulationContext();
      ScalarRegion fakeArrayReference =
        FakeRegionsFactory.createUninitialized( UTypes.getIntegerType( getState().getLanguageDialect() ) );
      simulationState.setValue( fakeArrayReference, USimulationState.getValue( context, arrayExpression ) );
      arrayTrackedSet.add( fakeArrayReference );
      ScalarRegion arrayReferenceRegion = (ScalarRegion)USimulationState.getRegion( context, arrayExpression );
      arrayTrackedSet.add( arrayReferenceRegion );
      ArrayRegion arrayRegion = USimulationState.getArrayReferenceTarget( context, arrayReferenceRegion );
      arrayTrackedSet.add( arrayRegion );
      Value length = arrayRegion.getLength();
      ScalarRegion fakeLengthRegion =
        FakeRegionsFactory.createUninitialized( UTypes.getIntegerType( getState().getLanguageDialect() ) );
      if( length instanceof UnknownValue )
      {
        simulationState.setValue( fakeLengthRegion, length );
        arrayLengthTrackedSet.add( fakeLengthRegion );
        Collection<Region> lengthRegions = simulationState.getReferringRegions( length );
        arrayLengthTrackedSet.addAll( lengthRegions );
      }
    }
  }

  @Override
  protected String[] getTrackedSetsKeys()
  {
    // Labels for the four tracked sets of this rule's state.
    return new String[] { "buffer", "buffer length", "buffer input", "buffer input length" };
  }

  @Override
  protected RuleState createRuleState( FlowPath flowPath, ITrackedSetFactory trackedSetFactory )
  {
    return new TaintedBufferInputRuleState( flowPath, trackedSetFactory );
  }

  /**
   * Per-path state shared by the matcher and the detector. It holds the four tracked sets, the
   * size intervals, cached fixed sizes, the taint flag, the names used in messages and the length
   * bounds saved around buffer writes.
   */
  private class TaintedBufferInputRuleState extends BackwardRuleState
  {
    /**
     * The intervals start as [0, +infinity] and are only narrowed by updateInterval; that start
     * value is what getSizeFromInterval and compareBuffersBounds read as "no information".
     */
    private UnknownValuesInterval _bufferInterval = UnknownValuesInterval.create( UIntegerInterval.ZERO_INFINITY_INTERVAL );
    private BigInteger _bufferFixedSize = null;
    private UnknownValuesInterval _bufferInputInterval =
      UnknownValuesInterval.create( UIntegerInterval.ZERO_INFINITY_INTERVAL );
    private BigInteger _bufferInputFixedSize = null;
    private boolean _isBufferInputTainted = false;
    private boolean _useInequalitiesForBuffer = true;
    private String _bufferName;
    private String _bufferInputName;
    /**
     * Maps each saved length value to {lowest upper bound, highest lower bound}, or to null when
     * the graph knew neither bound.
     */
    Map<UnknownValue, BigInteger[]> _valuesToPreserve = new HashMap<UnknownValue, BigInteger[]>();

    public TaintedBufferInputRuleState( FlowPath flowPath, ITrackedSetFactory trackedSetFactory )
    {
      super( flowPath, trackedSetFactory );
    }

    public void useInequalitiesForBuffer( boolean value )
    {
      _useInequalitiesForBuffer = value;
    }

    /**
     * The first ArrayRegion found in the buffer set stands for the buffer; null if the set holds
     * none.
     */
    public ArrayRegion getBuffer()
    {
      for( Region region : getBufferTrackedSet() )
      {
        if( region instanceof ArrayRegion )
        {
          return (ArrayRegion)region;
        }
      }
      return null;
    }

    public UnknownValuesInterval getBufferInterval()
    {
      return _bufferInterval;
    }

    public ArrayRegion getBufferInput()
    {
      for( Region region : getBufferInputTrackedSet() )
      {
        if( region instanceof ArrayRegion )
        {
          return (ArrayRegion)region;
        }
      }
      return null;
    }

    public UnknownValuesInterval getBufferInputInterval()
    {
      return _bufferInputInterval;
    }

    public boolean isBufferInputTainted()
    {
      return _isBufferInputTainted;
    }

    public void setBufferInputAsTainted()
    {
      _isBufferInputTainted = true;
    }

    public String getBufferName()
    {
      return _bufferName;
    }

    public String getBufferInputName()
    {
      return _bufferInputName;
    }

    public void setBufferName( String buffer )
    {
      _bufferName = buffer;
    }

    public void setBufferInputName( String bufferInput )
    {
      _bufferInputName = bufferInput;
    }

    /**
     * The four sets are read by their position in the tracked-set list: 2 for the buffer, 3 for
     * its length, 0 for the input and 1 for its length.
     */
    public TrackedSet getBufferTrackedSet()
    {
      return (TrackedSet)getTrackedSetsArrayList().get( 2 );
    }

    public TrackedSet getBufferLengthTrackedSet()
    {
      return (TrackedSet)getTrackedSetsArrayList().get( 3 );
    }

    public TrackedSet getBufferInputTrackedSet()
    {
      return (TrackedSet)getTrackedSetsArrayList().get( 0 );
    }

    public TrackedSet getBufferInputLengthTrackedSet()
    {
      return (TrackedSet)getTrackedSetsArrayList().get( 1 );
    }

    /**
     * The local named lower holds the graph's lowest upper bound and upper holds its highest lower
     * bound. recoverInequalityGraph reads element 0 as an upper and element 1 as a lower bound, so
     * both stay consistent. For example, a length bounded by 10 above and 2 below is stored as
     * {10, 2}.
     */
    public void preserveVertex( UnknownValue lengthValue )
    {
      InequalitiesGraph graph = getSimulationState().getInequalitiesGraph();
      BigInteger lower = graph.getLowestUpperBound( lengthValue );
      BigInteger upper = graph.getHighestLowerBound( lengthValue );
      if( lower == null && upper == null )
      {
        _valuesToPreserve.put( lengthValue, null );
      }
      else
      {
        BigInteger[] inequalities = new BigInteger[] { lower, upper };
        _valuesToPreserve.put( lengthValue, inequalities );
      }
    }

    /**
     * Each saved value is removed from the graph and re-asserted only with its saved bounds: key <
     * element 0 and key > element 1. This drops whatever the simulated element added. Entries
     * saved with null get no bounds back. The map is cleared afterwards, so each save is restored
     * only once.
     */
    public void recoverInequalityGraph()
    {
      InequalitiesGraph graph = getSimulationState().getInequalitiesGraph();
      for( UnknownValue key : _valuesToPreserve.keySet() )
      {
        graph.removeValue( key );
        if( _valuesToPreserve.get( key ) != null )
        {
          if( _valuesToPreserve.get( key )[ 0 ] != null )
          {
            IntegerConstant value =
              IntegerConstant.get( ULanguage.getInt( getLanguageDialect() ), _valuesToPreserve.get( key )[ 0 ] );
            graph.assertInequality( getSimulationContext(), key, value, InequalityOperator.LESS_THAN );
          }
          if( _valuesToPreserve.get( key )[ 1 ] != null )
          {
            IntegerConstant value =
              IntegerConstant.get( ULanguage.getInt( getLanguageDialect() ), _valuesToPreserve.get( key )[ 1 ] );
            graph.assertInequality( getSimulationContext(), key, value, InequalityOperator.GREATER_THAN );
          }
        }
      }
      _valuesToPreserve.clear();
    }

    /**
     * Compares the buffer size with the buffer input size.
     * @return true if buffer is larger or same as buffer input, false if it is smaller, <code>null</code> if unknown
     */
    public Boolean bufferInputSizeCheckResult()
    {
      PathSimulationState simState = getSimulationState();
      Value bufferValue = simState.getValue( getBuffer() );
      Value bufferInputValue = simState.getValue( getBufferInput() );
      if( bufferValue != null && bufferInputValue != null )
      {
        Boolean compareResult = isArrayAGreaterOrEqualToArrayB( simState, bufferValue, bufferInputValue );
        if( compareResult != null && compareResult )
        {
          return true;
        }
      }
      BigInteger bufferSize = getBufferFixedSize();
      BigInteger bufferInputSize = getBufferInputFixedSize();
      if( bufferSize != null && bufferInputSize != null )
      {
        return ( bufferSize.compareTo( bufferInputSize ) >= 0 );
      }
      return compareBuffersBounds( bufferSize, bufferInputSize );
    }

    /**
     * Bounds of 0 and +infinity count as unknown. If the buffer's low bound is known, a known
     * input high bound decides alone: buffer low 16 against input high 10 gives true. An input low
     * above the buffer low gives false: 12 against 8. Without a buffer low bound, an input bound
     * above the buffer high gives false. Everything else is null.
     */
    private Boolean compareBuffersBounds( BigInteger bufferSize, BigInteger bufferInputSize )
    {
      BigInteger bufferLowBound;
      BigInteger bufferHighBound;
      if( bufferSize != null )
      {
        bufferLowBound = bufferSize;
        bufferHighBound = bufferSize;
      }
      else
      {
        bufferLowBound = _bufferInterval.getLowBound().getConstant();
        if( bufferLowBound.equals( BigInteger.ZERO ) )
        {
          bufferLowBound = null;
        }
        bufferHighBound = _bufferInterval.getHighBound().getConstant();
        if( bufferHighBound.equals( UIntegerInterval.PLUS_INFINITY ) )
        {
          bufferHighBound = null;
        }
      }
      BigInteger bufferInputHighBound = _bufferInputInterval.getHighBound().getConstant();
      if( bufferInputHighBound.equals( UIntegerInterval.PLUS_INFINITY ) )
      {
        bufferInputHighBound = null;
      }
      BigInteger bufferInputLowBound = _bufferInputInterval.getLowBound().getConstant();
      if( bufferInputLowBound.equals( BigInteger.ZERO ) )
      {
        bufferInputLowBound = null;
      }
      // lowest buffer length is bigger or equal to biggest buffer input length
      if( bufferLowBound != null )
      {
        if( bufferInputHighBound != null )
        {
          return ( bufferLowBound.compareTo( bufferInputHighBound ) >= 0 );
        }
        if( bufferInputLowBound != null && bufferInputLowBound.compareTo( bufferLowBound ) > 0 )
        {
          return false;
        }
      }
      else if( bufferHighBound != null )
      {
        if( bufferInputHighBound != null && bufferHighBound.compareTo( bufferInputHighBound ) < 0 )
        {
          return false;
        }
        if( bufferInputLowBound != null && bufferHighBound.compareTo( bufferInputLowBound ) < 0 )
        {
          return false;
        }
      }
      return null;
    }

    /**
     * True when any input or input-length region has an unknown value constrained by a fact.
     * isViolationDetected then holds back the report, because the input length is tied to other
     * values.
     */
    public boolean containsFactRefferingToInputLength()
    {
      for( Region region : getBufferInputTrackedSet() )
      {
        if( containsFactRefferingToInputLength( region ) )
        {
          return true;
        }
      }
      for( Region region : getBufferInputLengthTrackedSet() )
      {
        if( containsFactRefferingToInputLength( region ) )
        {
          return true;
        }
      }
      return false;
    }

    /**
     * A binary or special-equality fact always counts, and so does any n-ary fact other than set.
     * A set fact counts only when no region refers to its first operand. Constant values and
     * values with no facts do not count.
     */
    private boolean containsFactRefferingToInputLength( Region region )
    {
      Value value = USimulationState.getRegionValue( getSimulationContext(), region );
      if( value instanceof UnknownValue )
      {
        Collection<IFact> facts = getSimulationState().getFacts( (UnknownValue)value );
        for( IFact fact : facts )
        {
          if( fact instanceof BinaryExpressionFact || fact instanceof SpecialEqualityFact )
          {
            return true;
          }
          if( fact instanceof NAryExpressionFact )
          {
            NAryExpressionFact naryFact = (NAryExpressionFact)fact;
            NAryExpression expression = naryFact.getExpression();
            Operator operator = expression.getFunction().getOperator();
            if( !operator.equals( StringOperator.SET ) )
            // set will be handled separately
            {
              return true;
            }
            Value val = expression.getOperands()[ 0 ];
            Collection<Region> regions = getSimulationState().getReferringRegions( val );
            if( regions.isEmpty() )
            {
              return true;
            }
          }
        }
      }
      return false;
    }

    /**
     * A zero element in the input array wins first, and the index minus one is returned: a zero at
     * index 5 gives 4. This result is not cached. Otherwise the cached value, then a constant
     * array length, then the value of the first region in the length set are tried and cached.
     * Only the first region the length set yields is looked at.
     */
    private BigInteger getBufferInputFixedSize()
    {
      BigInteger size = getArrayZeroTerminatingIndex( getBufferInput() );
      if( size != null )
      {
        return size.subtract( BigInteger.ONE );
      }
      if( _bufferInputFixedSize != null )
      {
        return _bufferInputFixedSize;
      }
      for( Region region : getBufferInputTrackedSet() )
      {
        if( region instanceof ArrayRegion )
        {
          ArrayRegion arrayRegion = (ArrayRegion)region;
          if( arrayRegion.getLength() instanceof IntegerConstant )
          {
            _bufferInputFixedSize = ( (IntegerConstant)arrayRegion.getLength() ).getValue();
            return _bufferInputFixedSize;
          }
        }
      }
      for( Region region : getBufferInputLengthTrackedSet() )
      {
        Value value = getSimulationState().getValue( region );
        if( value instanceof IntegerConstant )
        {
          _bufferInputFixedSize = ( (IntegerConstant)value ).getValue();
          return _bufferInputFixedSize;
        }
        break;
      }
      return null;
    }

    /**
     * Same search as for the input in a different order, with the cache consulted first: constant
     * array length, then the first length region, then the lowest zero-element index, taken here
     * without subtracting one. Any found value is cached, which isBufferSizeFixed relies on.
     */
    private BigInteger getBufferFixedSize()
    {
      if( _bufferFixedSize != null )
      {
        return _bufferFixedSize;
      }
      for( Region region : getBufferTrackedSet() )
      {
        if( region instanceof ArrayRegion )
        {
          ArrayRegion arrayRegion = (ArrayRegion)region;
          if( arrayRegion.getLength() instanceof IntegerConstant )
          {
            _bufferFixedSize = ( (IntegerConstant)arrayRegion.getLength() ).getValue();
            return _bufferFixedSize;
          }
        }
      }
      for( Region region : getBufferLengthTrackedSet() )
      {
        Value value = getSimulationState().getValue( region );
        if( value instanceof IntegerConstant )
        {
          _bufferFixedSize = ( (IntegerConstant)value ).getValue();
          return _bufferFixedSize;
        }
        break;
      }
      BigInteger size = getArrayZeroTerminatingIndex( getBuffer() );
      if( size != null )
      {
        _bufferFixedSize = size;
        return _bufferFixedSize;
      }
      return null;
    }

    public void updateBufferInterval()
    {
      updateInterval( _bufferInterval, getBuffer(), getBufferLengthTrackedSet() );
    }

    public void updateBufferInputInterval()
    {
      updateInterval( _bufferInputInterval, getBufferInput(), getBufferInputLengthTrackedSet() );
    }

    /**
     * The lower end grows from the highest lower bound and the upper end from the lowest upper
     * bound. The array region is tried first, and each length region contributes only when the
     * array gives no bound. The interval objects are changed in place, so bounds found on earlier
     * path elements stay in effect.
     */
    private void updateInterval( UnknownValuesInterval interval, ArrayRegion arrayRegion, TrackedSet lengthTrackedSet )
    {
      BigInteger size = tryGetRegionValueBound( arrayRegion, false );
      if( size != null )
      {
        interval.addLow( size, false, false );
      }
      else
      {
        for( Region region : lengthTrackedSet )
        {
          size = tryGetRegionValueBound( region, false );
          if( size != null )
          {
            interval.addLow( size, false, false );
          }
        }
      }
      size = tryGetRegionValueBound( arrayRegion, true );
      if( size != null )
      {
        interval.addHigh( size, false, false );
      }
      else
      {
        for( Region region : lengthTrackedSet )
        {
          size = tryGetRegionValueBound( region, true );
          if( size != null )
          {
            interval.addHigh( size, false, false );
          }
        }
      }
    }

    /**
     * Known means either a fixed size exists or, while inequalities are still allowed, the
     * interval has moved off [0, +infinity] on at least one end.
     */
    boolean isBufferSizeKnown()
    {
      if( getBufferFixedSize() != null )
      {
        return true;
      }
      if( _useInequalitiesForBuffer )
      {
        return ( _bufferInterval.getLowBound().getConstant().compareTo( BigInteger.ZERO ) > 0
          || _bufferInterval.getHighBound().getConstant().compareTo( UIntegerInterval.PLUS_INFINITY ) < 0 );
      }
      return false;
    }

    /**
     * Reads only the cache, so it is true only after getBufferFixedSize has found a size, as it
     * has in reportBufferOverflow before this is called.
     */
    boolean isBufferSizeFixed()
    {
      if( _bufferFixedSize != null )
      {
        return true;
      }
      return false;
    }

    /**
     * The graph is asked directly first. When it cannot decide, the length values linked to each
     * array through length or set facts are compared instead; if either array has no such fact,
     * the result is null.
     */
    private Boolean isArrayAGreaterOrEqualToArrayB( PathSimulationState simState, Value arrayAValue, Value arrayBValue )
    {
      InequalitiesGraph graph = simState.getInequalitiesGraph();
      Boolean compareCheck = graph.checkInequality( InequalityOperator.GREATER_THAN_OR_EQUAL, arrayAValue, arrayBValue );
      if( compareCheck != null )
      {
        return compareCheck;
      }
      arrayAValue = getRefferingFactValueForArray( arrayAValue );
      arrayBValue = getRefferingFactValueForArray( arrayBValue );
      if( ( arrayAValue != null ) && ( arrayBValue != null ) )
      {
        compareCheck = graph.checkInequality( InequalityOperator.GREATER_THAN_OR_EQUAL, arrayAValue, arrayBValue );
        if( compareCheck != null )
        {
          return compareCheck;
        }
      }
      return null;
    }

    /**
     * For a scalar region the bound comes from the graph when its value is unknown; constant or
     * missing values give null. Array regions are handed to tryGetArrayRegionValueBound.
     */
    private BigInteger tryGetRegionValueBound( Region region, boolean getLowestUpperBound )
    {
      if( region instanceof ArrayRegion )
      {
        return tryGetArrayRegionValueBound( (ArrayRegion)region, getLowestUpperBound );
      }

      InequalitiesGraph graph = getSimulationState().getInequalitiesGraph();
      Value value = getSimulationState().getValue( region );
      if( value != null && value instanceof UnknownValue )
      {
        return getLowestUpperBound ? graph.getLowestUpperBound( (UnknownValue)value )
          : graph.getHighestLowerBound( (UnknownValue)value );
      }
      return null;
    }

    /**
     * Bounds an array through the value linked to it by a length or set fact. An unknown linked
     * value is looked up in the graph, while a constant linked value is returned as is and serves
     * as both the low and the high bound.
     */
    private BigInteger tryGetArrayRegionValueBound( ArrayRegion arrayRegion, boolean getLowestUpperBound )
    {
      BigInteger result = null;
      InequalitiesGraph graph = getSimulationState().getInequalitiesGraph();
      Value arrayValue = getSimulationState().getValue( arrayRegion );
      if( arrayValue != null )
      {
        Value lValue = getRefferingFactValueForArray( arrayValue );
        if( lValue instanceof UnknownValue )
        {
          result = getLowestUpperBound ? graph.getLowestUpperBound( (UnknownValue)lValue )
            : graph.getHighestLowerBound( (UnknownValue)lValue );
        }
        else if( lValue instanceof IntegerConstant )
        {
          result = ( (IntegerConstant)lValue ).getValue();
        }
      }
      return result;
    }

    /**
     * Scans all facts and stops at the first n-ary fact on this array value. For length(array) = z
     * the result is z; for set(array, y) it is y. The result is null when no such fact exists.
     */
    private Value getRefferingFactValueForArray( Value arrayValue )
    {
      Value lValue = null;
      for( IFact fact : getSimulationState().getAllFacts() )
      {
        if( fact instanceof NAryExpressionFact )
        {
          NAryExpressionFact naryFact = (NAryExpressionFact)fact;
          NAryExpression expression = naryFact.getExpression();
          // search for length(arrayValue) = fact.lhs
          if( expression.getFunction().getOperator().equals( StringOperator.LENGTH ) &&
              arrayValue.equals( expression.getOperands()[ 0 ] ) )
          {
            lValue = naryFact.getLeftHandSide();
            break;
          }
          // search for set(arrayValue, fact.lhs)
          if( expression.getFunction().getOperator().equals( StringOperator.SET ) &&
              arrayValue.equals( expression.getOperands()[ 0 ] ) )
          {
            lValue = naryFact.getExpression().getOperands()[ 1 ];
            break;
          }
        }
      }
      return lValue;
    }

    /**
     * Finds lowest zero-valued element
     *
     * @return index of lowest zero-valued element or <code>null</code> if not found
     */
    private BigInteger getArrayZeroTerminatingIndex( ArrayRegion array )
    {
      if( array == null )
      {
        return null;
      }
      BigInteger result = null;
      for( Value key : array.getSubRegionKeys() )
      {
        if( !( key instanceof IntegerConstant ) )
        {
          continue;
        }
        Region elementRegion = array.getElementRegion( key );
        if( elementRegion == null )
        {
          continue;
        }
        Value elementValue = getSimulationState().getValue( elementRegion );
        if( elementValue instanceof IntegerConstant )
        {
          if( BigInteger.ZERO.equals( ( (IntegerConstant)elementValue ).getValue() ) )
          {
            BigInteger newresult = ( (IntegerConstant)key ).getValue();
            if( result == null || newresult.compareTo( result ) < 0 )
            {
              result = newresult;
            }
          }
        }
      }
      return result;
    }

    /**
     * Checks, in order, whether the lvalue's region is the input array, whether a region referring
     * to its value is the input, or whether its value's reference target is the input. With
     * isDoubleDeref, a scalar reference target is also followed to its array target. Without an
     * ArrayRegion in the input set, the result is false.
     */
    public boolean isTrackedBufferInput( ILValue lvalue, boolean isDoubleDeref )
    {
      Region trackedRegion = getBufferInput();
      if( trackedRegion == null )
      {
        return false;
      }
      Region reg = USimulationState.getRegion( getSimulationContext(), lvalue );
      Value value = getSimulationState().getValue( reg );
      if( reg.equals( trackedRegion ) )
      {
        return true;
      }
      Collection<Region> regions = getSimulationState().getReferringRegions( value );
      if( regions.contains( trackedRegion ) )
      {
        return true;
      }
      Region referenceTarget = getSimulationState().getReferenceTarget( value );
      if( trackedRegion.equals( referenceTarget ) )
      {
        return true;
      }
      if( isDoubleDeref && referenceTarget instanceof ScalarRegion )
      {
        ArrayRegion referenceRegion =
          USimulationState.getArrayReferenceTarget( getSimulationContext(), (ScalarRegion)referenceTarget );
        if( referenceRegion.equals( trackedRegion ) )
        {
          return true;
        }
      }
      return false;
    }

    /**
     * The intervals are changed in place by addLow and addHigh, so the clone gets its own copies
     * through the shared replacement map; otherwise narrowing on one path would show up on the
     * other.
     */
    @Override
    public IDeepCloneable deepClone( IdentityHashMap cloneReplacementsMap ) throws CloneNotSupportedException
    {
      TaintedBufferInputRuleState cloneState = (TaintedBufferInputRuleState)super.deepClone( cloneReplacementsMap );
      cloneState._bufferInputInterval =
        (UnknownValuesInterval)UDeepCloning.getClone( cloneReplacementsMap, _bufferInputInterval );
      cloneState._bufferInterval = (UnknownValuesInterval)UDeepCloning.getClone( cloneReplacementsMap, _bufferInterval );
      return cloneState;
    }
  }
}
