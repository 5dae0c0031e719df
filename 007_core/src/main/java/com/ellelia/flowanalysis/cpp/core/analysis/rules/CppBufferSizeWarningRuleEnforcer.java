/*
 * Narrows the generic buffer overflow check to one case: an access whose index can only be the
 * buffer's upper bound. When the usage matcher accepts a call, it tries to record the string
 * constant passed as the call's second argument in the shared _stringConstant field. The checker
 * that the rule state installs reads that field later. A finding is dropped when that constant is
 * short enough for the size, or when a later control-flow element stores zero into the same array.
 * The matcher's constructor clears the field, and a checker sees whatever the most recent accepted
 * call left there.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.backward.array.AbstractOutOfBoundsChecker;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BufferOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IUnknownValuesInterval;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/**
 * Left abstract; this class supplies only its own rule state, its matcher and its source messages
 * on top of the base enforcer.
 */
public abstract class CppBufferSizeWarningRuleEnforcer extends BufferOverflowRuleEnforcer
{
  /**
   * Constructor
   * 
   * @param bufferUsageModel stream containing bufferSizeWarning model.
   * @param ruleExtension extension for this rule (and model).
   * @param params rule parameters
   */
  protected CppBufferSizeWarningRuleEnforcer( 
      InputStream bufferUsageModel, IBoundsCheckingRuleExtension ruleExtension, 
      ParameterizableMap params)
  {
    super( bufferUsageModel, ruleExtension, params);
  }
  
  /**
   * Written by the matcher and read by the checker; null means no string constant was found, and
   * the constant-length exclusion then never applies.
   */
  private StringConstant _stringConstant = null;
  
  /**
   * Index and tainted-index sources reuse the writing-overflow messages, while the array-size
   * message is the generic overflow one.
   */
  @Override
  protected String getIndexDefinedMessage()
  {
    return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
  }
  
  @Override
  protected String getArraySizeKnownMessage()
  {
    return Messages.BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
  }

  @Override
  protected String getIndexTaintedMessage()
  {
    return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
  }

  /**
   * Installs the rule state whose checker applies the exact-bound and zero-termination filters
   * below.
   */
  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory)
  {
    return new CppBufferSizeWarnRuleState( startingPath, trackedSetFactory);
  }

  /**
   * Installs the matcher that also captures the string constant argument.
   */
  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState)
  {
    return new CppBufferSizeWarnBufferUsageMatcher( ruleState);
  }

  /**
   * Specialized rule state.
   */
  @SuppressWarnings( {"rawtypes", "unchecked"})
  class CppBufferSizeWarnRuleState extends BufferOverflowRuleEnforcer.BufferOverflowRuleState
  {
    CppBufferSizeWarnRuleState( 
        FlowPath path, ITrackedSetFactory trackedSetFactory)
    {
      super( path, trackedSetFactory, true);
    }

    @Override
    protected AbstractOutOfBoundsChecker customizeChecker( AbstractOutOfBoundsChecker checker)
    {
      // Wraps the base checker rather than replacing it, with lower-bound checking on; only
      // isOutOfBounds is narrowed.
      CppBufferWarnValueChecker myChecker = new CppBufferWarnValueChecker( checker, true);
      return myChecker;
    }
    
    class CppBufferWarnValueChecker extends ExcludedValueChecker
    {
      protected CppBufferWarnValueChecker( AbstractOutOfBoundsChecker originalChecker, 
          boolean shouldCheckLowerBound)
      {
        super( originalChecker, shouldCheckLowerBound);
      }
      
      /**
       * Reports only when the index is fixed at exactly the bound's high value and neither
       * exclusion applies. Example: high bound 10 with possible indexes [10, 10] goes on to the
       * exclusions, while [9, 10] or [11, 11] returns false at once.
       */
      @Override
      public boolean isOutOfBounds(IUnknownValuesInterval bounds, ISimulationContext context )
      {
        IntegerInterval possibleValues = getPossibleIndexesInterval();
        BigInteger highBound = bounds.getHighBound().getConstant();
        // Without a constant high bound or a known index range, no exact match can be shown, so
        // nothing is reported.
        if( highBound == null || possibleValues == null)
        {
          return false;
        }
        if( !highBound.equals( possibleValues.getHigh()) ||
            !highBound.equals( possibleValues.getLow()))
        {
          return false;
        }
        // The search for a terminating zero starts from the last element of the path, where the
        // buffer was used.
        IPathElement lastElement = getPath().getLastPathElement();
        IControlFlowElement cfgElement = lastElement.getCfgElement();
        if( isConstantSmaller( highBound) || isBufferZeroTerminated( cfgElement, highBound, context))
        {
          return false;
        }
        return true;
      }
      
      /**
       * Checks whether the passed assignment matches the following pattern:
       * <p>
       * <tt>char_buf[i] = '\\0';</tt>
       * </p>
       * 
       * @param assignment assignment to check
       * @param context simulation context
       * @return <code>true</code> if pattern is matched. <code>false</code> otherwise.
       */
      private boolean handleAssignment(ISimpleAssignment assignment, ISimulationContext context)
      {
        // Only a simple right-hand side can be folded to a constant in the current simulation
        // context.
        if (!( assignment.getDefiningExpression() instanceof ISimpleExpression)) 
        {
          return false;
        }
        ISimpleExpression expression = (ISimpleExpression)assignment.getDefiningExpression();
        BigInteger value = USimulationState.getConstantValueIfIntegral(expression, context);
        if( BigInteger.ZERO.equals( value))
        {
          // The index being written is not checked, so a zero stored to any element of the same
          // array counts.
          if( assignment.getDefinedVariable() instanceof ArrayElementAccess)
          {
            ArrayElementAccess ae = (ArrayElementAccess)assignment.getDefinedVariable();
            // The store must target the array expression this checker is tracking.
            if( getArrayExpression().equals( ae.getArray()))
            {
              return true;
            }
          }
        }
        return false;
      }
      
      /**
       * Checks whether the buffer is zero terminated.
       * 
       * @param cfgElement element that performs given method Call
       * @param context current simulation context.
       * @return <code>true</code>, if buffer is zero terminated. <code>false</code> otherwise
       */
      private boolean isBufferZeroTerminated( IControlFlowElement cfgElement, BigInteger size,
          ISimulationContext context)
      {
        // Breadth-first walk over the elements reachable after cfgElement, one level per loop
        // pass, stopping at the first zero store into the tracked array.
        Set<IControlFlowElement> nextElements = new HashSet<IControlFlowElement>();
        Set<IControlFlowElement> checkedElements = new HashSet<IControlFlowElement>();
        IControlFlowElement[] aNextElements = cfgElement.getPossibleNextFlowElements();
        while( aNextElements.length > 0)
        {
          for( IControlFlowElement element : aNextElements)
          {
            // The starting element itself is never inspected, only its successors onward.
            checkedElements.add( element);
            if( element instanceof ISimpleAssignment)
            {
              if( handleAssignment( (ISimpleAssignment)element, context))
              {
                return true;
              }
            }
            for( IControlFlowElement nextElement : element.getPossibleNextFlowElements())
            {
              // add returns false for an element already seen, so each element past the first
              // level is queued at most once and the walk ends even on loops.
              if( checkedElements.add( nextElement))
              {
                nextElements.add( nextElement);
              }
            }
          }
          // Swaps in the next level and clears the set for reuse; an empty level ends the loop
          // with no zero store found.
          aNextElements = nextElements.toArray( new IControlFlowElement[ nextElements.size()]);
          nextElements.clear();
        }
        return false;
      }

      /**
       * Checks whether the constant is smaller than buffer.
       * 
       * @param size maximal buffer size
       * @return <code>true</code>, if buffer size is greater than (constant length - 2),
       *         <code>false</code> otherwise.
       */
      private boolean isConstantSmaller(BigInteger size)
      {
        // With no recorded constant, this exclusion never applies.
        if( _stringConstant == null)
        {
          return false;
        }
        int stringSize = _stringConstant.getLength();
        // Example: a constant of length 6 with size 5 gives 5 > 4, so true and the finding is
        // dropped; size 4 gives 4 > 4, false, and the zero-termination check decides.
        return (size.compareTo( BigInteger.valueOf( stringSize-2)) > 0);
      }
    }
  }

  class CppBufferSizeWarnBufferUsageMatcher extends BufferOverflowRuleEnforcer.BufferUsageMatcher
  {
    protected CppBufferSizeWarnBufferUsageMatcher( RuleState ruleState)
    {
      super( ruleState);
      // Clears any constant left by an earlier matcher so the checker does not read a stale value.
      _stringConstant = null;
    }
    
    @Override
    protected boolean checkSuspiciousPoint( IMethodCall methodCall,
        BufferOverflowRuleEnforcer.BufferUsageDescriptor.SingleBufferDescriptor descriptor)
    {
      // Only calls that the base matcher already accepts are examined further.
      if( !super.checkSuspiciousPoint( methodCall, descriptor))
      {
        return false;
      }
      ISimpleExpression[] aParameters = methodCall.getParameters();
      // The second argument must be a temporary, whose value is then traced one step back.
      if( aParameters.length > 1 && 
          aParameters[ 1] instanceof ILValue && 
          aParameters[ 1] instanceof TemporaryVariable)
      {
        TemporaryVariable temporaryVariable = (TemporaryVariable)aParameters[ 1];
        IControlFlowElement[] prevElems = methodCall.getPreviousFlowElements();
        // Only a single direct predecessor that is an assignment is considered; with several
        // predecessors no constant is looked up.
        if( prevElems.length == 1 && prevElems[ 0] instanceof ISimpleAssignment)
        {
          ISimpleAssignment assigment = (ISimpleAssignment)prevElems[ 0];
          // The assignment must define that same temporary for its right-hand side to be the
          // argument's value.
          if( temporaryVariable.equals( assigment.getDefinedVariable()))
          {
            // When any of the tests above fails, the shared field keeps its previous value.
            _stringConstant = USimulationState.getStringConstantValue( assigment.getDefiningExpression(), 
                getSimulationContext());
          }
        }
      }
      // The constant lookup never changes acceptance: any call the base matcher accepts is
      // accepted.
      return true;
    }
  }
}
