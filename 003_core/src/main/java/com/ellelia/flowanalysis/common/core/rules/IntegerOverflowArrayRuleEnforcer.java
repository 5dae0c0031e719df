/*
 * Flags dereferences of pointers whose target, worked out from pointer-arithmetic facts in the
 * symbolic state, does not cover the dereferenced position. For each element, a visitor collects
 * the pointer operand of every dereference. getArrayInterval then derives offsets of related
 * symbolic values from the state's binary facts. A referenced array of constant length becomes the
 * range of valid indexes relative to the pointer; for a tracked pointer, a related value at a
 * nonzero offset becomes a single offset instead. An empty range is ignored, while a range missing
 * index 0, or any single offset, is reported. postSimulation feeds the tracked set with pointers
 * from plain new allocations and with variables assigned from already tracked values.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntegerOverflowArrayRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
  public IntegerOverflowArrayRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor)
  {
    super(parameters, descriptor);
  }

  protected ViolationDetector createViolationDetector( RuleState ruleState )
  {
    return new IntegerOverflowArrayViolationDetector( ruleState );
  }

  public IPresentationProvider getPresentationProvider( IViolation violation )
  {
    // Presents the violation from its important points, passing null as the third argument.
    return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null );
  }

  /**
   * Gathers the pointer expression of each PointerDeref among the visited lvalues, in visit order
   * and with repeats; other lvalues are ignored.
   */
  private static final class IntegerOverflowArrayLValueVisitor implements ILValueVisitor
  {
    private List<ILValue> _arrays = null;

    public ILValue[] getArrays()
    {
      // Returns a new array on each call.
      return _arrays.toArray( new ILValue[_arrays.size()] );
    }

    public IntegerOverflowArrayLValueVisitor()
    {
      _arrays = new ArrayList<ILValue>();
    }

    public void visit( ILValue value )
    {
      if( value instanceof PointerDeref )
      {
        PointerDeref pointerDeref = (PointerDeref) value;
        _arrays.add( pointerDeref.getPointer() );
      }
    }
  }

  /**
   * An inclusive index range relative to the dereferenced pointer. It is empty when high is below
   * low; (0, -1) is the empty form the detector uses when nothing can be judged.
   */
  private final class Interval
  {
    private int _lowIndex;

    private int _highIndex;

    /**
     * When set, low and high hold the same nonzero offset by which a tracked pointer was moved,
     * rather than an array's bounds.
     */
    boolean _bSingleElement;

    /**
     * init interval in pair of inclusive indexes
     */
    public Interval( int lowIndex, int highIndex, boolean singleElement )
    {
      _lowIndex = lowIndex;
      _highIndex = highIndex;
      _bSingleElement = singleElement;
    }

    /**
     * init interval in pair of inclusive indexes
     */
    public Interval( int lowIndex, int highIndex )
    {
      this( lowIndex, highIndex, false );
    }

    public int getLowIndex()
    {
      return _lowIndex;
    }
    public int getHighIndex()
    {
      return _highIndex;
    }
    public boolean isSingleElement()
    {
      return _bSingleElement;
    }
  }

  private final class IntegerOverflowArrayViolationDetector extends
      TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    protected IntegerOverflowArrayViolationDetector( RuleState ruleState )
    {
      super( ruleState );
    }

    /**
     * Reports at the pointer expression, building the message from its textual presentation. A
     * pointer without a presentation is not reported at all. A single offset uses the first
     * pattern with only the pointer text.
     */
    private void violate( IPathElement pathElement, ILValue array, Interval arrayInterval )
    {
      String sMessage = null;
      String sPresentation = UExpressionDumper.getPresentationForExpression( getPath(), array );
      if( sPresentation == null )
      {
        return;
      }

      if( arrayInterval.isSingleElement() )
      {
        sMessage = UFormat.format( IntegerOverflowArrayRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] { sPresentation } );
      }
      else if( !FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( IntegerOverflowArrayRuleEnforcer.this.getDescriptor().getRuleDescription().getRuleId() ) )
      {
        // A range lying wholly past index 0 reports its low bound and size: (2, 5) gives 2 and 4.
        // Otherwise the high bound and size are reported: (-3, -1) gives 1 and 3.
        if( arrayInterval.getLowIndex() > 0 )
        {
          sMessage = UFormat.format( IntegerOverflowArrayRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1], new Object[] { sPresentation, Math.abs( arrayInterval.getLowIndex() ),
              getArraySize( arrayInterval ) } );
        }
        else
        {
          sMessage = UFormat.format( IntegerOverflowArrayRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[2], new Object[] { sPresentation, Math.abs( arrayInterval.getHighIndex() ),
              getArraySize( arrayInterval ) } );
        }
      }
      else
      {
        // Legacy messages use the second pattern with the size and the negated low bound.
        sMessage = UFormat.format( IntegerOverflowArrayRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1], new Object[] { sPresentation, getArraySize( arrayInterval ), -arrayInterval.getLowIndex() } );
      }

      violateAndContinueFlow( sMessage, array );
    }

    /**
     * The bounds are inclusive, so (-3, -1) gives 3, the referenced array's length.
     */
    private int getArraySize( Interval arrayInterval )
    {
      int low = arrayInterval.getLowIndex();
      int high = arrayInterval.getHighIndex();
      return (high - low + 1);
    }

    /**
     * Only numeric constants yield an offset, and intValue narrows wider or fractional numbers.
     * Any other value gives null, which callers treat as unusable.
     */
    private Integer getIntFromValue( Value value )
    {
      if( !(value instanceof NumericConstant) )
      {
        return null;
      }
      else
      {
        NumericConstant constant = (NumericConstant) value;
        return Integer.valueOf( constant.getNumber().intValue() );
      }
    }

    /**
     * Propagates offsets outward from the pointer's own value, which starts at 0, through facts of
     * the form lhs = u + c or lhs = u - c. For an lhs already known at offset v, PLUS gives u the
     * offset v - c and MINUS gives u the offset v + c. Each stored value is thus the index of u's
     * first element relative to the pointer. Example: p = q + 3 stores q at -3, and a further q =
     * r - 1 stores r at -2, because p = r + 2.
     */
    private Map<UnknownValue, Integer> getUsefulFacts( UnknownValue arrayValue, PathSimulationState state )
    {
      // Works on a copy, so removing consumed facts leaves the state's own fact collection
      // untouched.
      Set<IFact> knownFacts = new HashSet<IFact>( state.getAllFacts() );
      Map<UnknownValue, Integer> evaluatedValues = new HashMap<UnknownValue, Integer>();
      evaluatedValues.put( arrayValue, Integer.valueOf( 0 ) );

      boolean bChanged = true;
      while( bChanged )
      {
        // Each pass removes every fact it consumes or cannot use, and only a consumed PLUS or
        // MINUS fact sets the change flag. The set therefore shrinks before any further pass, and
        // the loop ends.
        bChanged = false;

        for( Iterator<IFact> it = knownFacts.iterator(); it.hasNext(); )
        {
          IFact fact = it.next();
          if( !(fact instanceof BinaryExpressionFact) )
          {
            it.remove();
            continue;
          }
          BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;

          Integer leftValue = evaluatedValues.get( binaryFact.getLeftHandSide() );
          if( leftValue == null )
          {
            // A fact whose left side has no offset yet stays in the set and may be used in a later
            // pass, once its left side has been reached.
            continue;
          }

          Integer shift = getIntFromValue( binaryFact.getExpression().getSecondOperand() );
          if( shift == null )
          {
            it.remove();
            continue;
          }

          Value rightValue = binaryFact.getExpression().getFirstOperand();
          if( !(rightValue instanceof UnknownValue) )
          {
            it.remove();
            continue;
          }

          // Operators other than PLUS and MINUS are discarded without giving an offset.
          Operator operator = binaryFact.getOperator();
          if( operator.equals( BinaryOperator.PLUS ) )
          {
            evaluatedValues.put( (UnknownValue) rightValue, Integer.valueOf( leftValue.intValue() - shift.intValue() ) );
            bChanged = true;
          }
          else if( operator.equals( BinaryOperator.MINUS ) )
          {
            evaluatedValues.put( (UnknownValue) rightValue, Integer.valueOf( leftValue.intValue() + shift.intValue() ) );
            bChanged = true;
          }
          it.remove();
        }
      }
      return evaluatedValues;
    }

    private Interval getArrayInterval( ILValue array )
    {
      PathSimulationState state = getPath().getSimulationState();
      Value arrayValue = USimulationStateReading.getValue( state, array );
      // A pointer that does not hold an unknown symbolic value yields the empty interval, which is
      // never reported.
      if( !(arrayValue instanceof UnknownValue) )
      {
        return new Interval( 0, -1 );
      }
      Map<UnknownValue, Integer> facts = getUsefulFacts( (UnknownValue) arrayValue, state );
      Set<Map.Entry<UnknownValue, Integer>> entrySet = facts.entrySet();
      Iterator<Map.Entry<UnknownValue, Integer>> it = entrySet.iterator();
      // Whether the pointer's own region is tracked decides how every entry below is read.
      boolean bTracked = getState().getDefaultTrackedSet().contains( USimulationStateReading.getRegion( state, array ) );
      // Entries come in hash-map order, and the first one that qualifies decides the interval.
      // Entries whose value references no region are skipped.
      while( it.hasNext() )
      {
        Map.Entry<UnknownValue, Integer> entry = it.next();
        Region region = state.getReferenceTarget( entry.getKey() );
        if( region == null )
        {
          continue;
        }
        if( !bTracked )
        {
          if( region instanceof ArrayRegion )
          {
            Integer len = getIntFromValue( ((ArrayRegion) region).getLength() );
            if( len != null )
            {
              // Example: an array of constant length 3 reached through q, with p = q + 3, gives
              // (-3, -1), so p[0] lies past the end. The pointer's own entry at offset 0 gives (0,
              // length - 1).
              return new Interval( entry.getValue().intValue(), len.intValue() - 1 + entry
                  .getValue().intValue() );
            }
          }
        }
        else
        {
          if( entry.getValue().intValue() != 0 )
          {
            // For a tracked pointer, any related region reached at a nonzero offset yields a
            // single-offset interval, which preSimulation always reports.
            return new Interval( entry.getValue().intValue(), entry.getValue().intValue(), true );
          }
        }
      }
      // No entry qualified, so the access cannot be judged.
      return new Interval( 0, -1 );
    }

    public boolean preSimulation( IPathElement pathElement )
    {
      IntegerOverflowArrayLValueVisitor lValueVisitor = new IntegerOverflowArrayLValueVisitor();
      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, lValueVisitor );

      // Find arrays accesses
      ILValue arrays[] = lValueVisitor.getArrays();
      // Each collected pointer is judged on its own, so one element can produce several reports.
      for( int i = 0; i < arrays.length; i++ )
      {
        // getting the range of possible indexes of given array
        Interval arrayInterval = getArrayInterval( arrays[i] );

        // No violation if the interval is empty, or if it is not a single element
        // and contains the array's beginning
        if( arrayInterval.getHighIndex() < arrayInterval.getLowIndex() ||
            !arrayInterval.isSingleElement() && arrayInterval.getLowIndex() <= 0 && arrayInterval.getHighIndex() >= 0 )
        {
          continue;
        }

        // Example: (-3, -1) excludes index 0 and is reported; (0, 4) contains it and is not.
        violate( pathElement, arrays[i], arrayInterval );
      }

      return super.preSimulation(pathElement);
    }

    public void postSimulation( IPathElement pathElement )
    {
      // Only simple assignments can extend the tracked set.
      if( !(pathElement instanceof ISimpleAssignment) )
      {
        super.postSimulation( pathElement );
        return;
      }

      // bAdd is set when any lvalue read by the assignment has a tracked region, whatever the type
      // of the assigned variable.
      boolean bAdd = false;
      ISimpleAssignment assignment = (ISimpleAssignment) pathElement;
      ILValue definedVariable = assignment.getDefinedVariable();

      for( ISimpleExpression expression : assignment.getAccessedValues() )
      {
        if( expression instanceof ILValue )
        {
          Region region = USimulationStateReading.getRegion( getSimulationContext().getSimulationState(), (ILValue) expression );
          if( getState().getDefaultTrackedSet().contains( region ) )
          {
            bAdd = true;
          }
        }
      }

      // For pointer variables, a plain new allocation also marks the target as tracked. Array
      // initializations are excluded, so those pointers stay untracked and are judged by the
      // referenced array's constant length instead.
      if( definedVariable.getType().isPointer() )
      {
        IExpression definingExpression = assignment.getDefiningExpression();

        if( definingExpression instanceof UnaryOperatorExpression )
        {
          UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression) definingExpression;

          if( unaryExpression.getOperator().equals( UnaryOperator.ADDRESS ) )
          {
          }
        }
        else if( definingExpression instanceof AllocationExpression &&
            !(definingExpression instanceof ArrayInitExpression) )
        {
          AllocationExpression allocationExpression = (AllocationExpression) definingExpression;

          if( allocationExpression.getOperator().equals( UnaryOperator.NEW ) )
          {
            bAdd = true;
          }
        }
      }

      if( bAdd )
      {
        // Uses the assigned variable's region as read from the current simulation state; when
        // there is no region, nothing is added.
        Region region = USimulationStateReading.getRegion( getSimulationContext().getSimulationState(), definedVariable );
        if( region != null )
        {
          addTracked( region );
        }
      }

      // The base handling runs for every simple assignment, whether or not anything was tracked.
      super.postSimulation( pathElement );
    }
  }
}
