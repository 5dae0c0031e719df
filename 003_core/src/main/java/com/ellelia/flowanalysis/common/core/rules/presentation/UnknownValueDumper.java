package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References.Reference;
import com.ellelia.flowanalysis.common.core.graph.ConstantVertexValue;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Dumper filtering out all values except {@link UnknownValue} values with some special cases. 
 * The special cases: 
 * <ul>
 *  <li>references with constant values</li>
 *  <li>not equal assertions on unknown value: to unknown value or constants</li>
 *  <li>inequalities of unknown value: to other unknown values or constants</li>
 *  <li>unknown values having a reference target: not null</li>
 * </ul>
 */
public final class UnknownValueDumper extends ImportantValuesDumper
{
  /**
   * Both fields are rebuilt on every dump call, so an instance must not be used by concurrent
   * dumps.
   */
  private Collection<String> _expressions = null;
  private Map<UnknownValue, UnknownValueProperties> _unknownValueProperties = null;
  private static final String _EQUAL = " == ";
  private static final String _NOT_EQUAL = " != ";

  /**
   * @see ImportantValuesDumper#dump(Collection, PathSimulationState, ReferenceDumper)
   */
  @Override
  protected String dump( final Collection<Reference> importantValues, 
      final ReferenceDumper referenceDumper )
  {
    // Case-insensitive ordering makes the output sorted, and it also merges expressions that
    // differ only in letter case.
    _expressions = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
    _unknownValueProperties = UCollection.createHashMap( importantValues.size() );

    for ( Reference reference : importantValues ) 
    {
      String sReferenceName = referenceDumper.dumpReference( reference );
      if ( sReferenceName == null )
      {
        continue;
      }
      Value value = getReferenceValue( reference ); 
      // A reference without a value is listed by its name alone.
      if ( value == null )
      {
        _expressions.add( sReferenceName );
      }
      else
      {
        String sConstantValueDump = ReferenceDumper.dumpConstantValue( value );
        
        // An empty constant dump is taken to mean a non-constant value, which is then cast to
        // UnknownValue; any other non-constant kind would fail that cast.
        if ( sConstantValueDump.length() > 0 )
        {
          _expressions.add( sReferenceName + _EQUAL + sConstantValueDump );
        }
        else
        {
          UnknownValueProperties properties = _unknownValueProperties.get( value );
          if ( properties == null )
          {
            UnknownValue unknownValue = (UnknownValue)value;
            properties = new UnknownValueProperties( unknownValue );
            _unknownValueProperties.put( unknownValue, properties );
          }
          properties.addReference( sReferenceName );
        }
      }
    }

    // Relations can be printed only after every reference has been grouped under its unknown
    // value.
    appendUnknownValuesRelations();

    return UString.concatenate( _expressions.toArray( new String[ _expressions.size() ] ), 
        ", " );
  }

  /**
   * Prints relations between unknown values. 
   * First all equalities are printed by setting presentation names for every instance of 
   * UnknownValueProperties.  Each UnknownValueProperties contain all references for the unknown
   * value. In the second pass all other relations are set (the references to other unknowns or 
   * constants or not null facts). 
   */
  private void appendUnknownValuesRelations()
  {
    // First pass: set name and print equalities
    for ( UnknownValueProperties properties : _unknownValueProperties.values() )
    {
      properties.appendEqualitiesAndSetName();
    }
    // Second pass: Print all other relations
    for ( UnknownValueProperties properties : _unknownValueProperties.values() )
    {
      properties.appendNotEqualAssertions();
      properties.appendInequalities();
      properties.appendNotNullExpression();
    }
    // Third pass: print only names of not processed unknown values
    for ( UnknownValueProperties properties : _unknownValueProperties.values() )
    {
      properties.appendNameIfNotMentioned();
    }
  }

  private class UnknownValueProperties
  {
    private final UnknownValue _unknownValue;
    private final Collection<String> _names = 
        new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
    /**
     * Used to register the name set in the first pass. When unknown value has multiple aliases
     * use the first one to print relations about this value. The name used during later
     * passes is the first element of <code>_names</code> set.
     */
    private String _sReferenceName = null;
    private boolean _bWasMentioned = false;

    public UnknownValueProperties( final UnknownValue unknownValue )
    {
      _unknownValue = unknownValue;
    }

    public void addReference( final String sReferenceName )
    {
      _names.add( sReferenceName );
    }

    public void appendEqualitiesAndSetName()
    {
      Iterator<String> equalValuesIterator = _names.iterator();
      // Never empty here, because properties are created only together with a first addReference;
      // the alphabetically first name represents the value.
      _sReferenceName = equalValuesIterator.next();
      if ( !equalValuesIterator.hasNext() )
      {
        return;
      } 
      StringBuilder sbEquality = new StringBuilder( _sReferenceName );
      do
      {
        // Example: names {a, b, c} give "a == b == c".
        sbEquality.append( _EQUAL ).append( equalValuesIterator.next() );
      } while ( equalValuesIterator.hasNext() );
      addExpression( sbEquality.toString() );
    }

    public void appendNotEqualAssertions()
    {
       for ( IFact fact : getSimulationState().getFacts( _unknownValue ) )
       {
         if ( !( fact instanceof NotEqualAssertion ) )
         {
           continue;
         }
         NotEqualAssertion assertion = (NotEqualAssertion)fact;
         Value secondOperand = assertion.getSecondOperand();
         String sSecondOperandDump = ReferenceDumper.dumpConstantValue( secondOperand );

         if ( sSecondOperandDump.length() > 0 )
         {
           addExpression( _sReferenceName + _NOT_EQUAL + sSecondOperandDump );
         } 
         else if ( _unknownValue.equals( assertion.getFirstOperand() ) )
         {
           UnknownValueProperties secondValueProperties = 
               _unknownValueProperties.get( secondOperand );
           if ( secondValueProperties == null )
           {
             // The other operand is not among the dumped references, so the relation is left out.
             continue;
           }
           addExpression( _sReferenceName + _NOT_EQUAL + secondValueProperties._sReferenceName );
           secondValueProperties._bWasMentioned = true;
         }
       }
    }

    /**
     * Values having a reference target are presented as not null.
     */
    public void appendNotNullExpression()
    {
      if ( getSimulationState().hasReferenceTarget( _unknownValue ) )
      {
        addExpression( _sReferenceName + _NOT_EQUAL + "null" );
      }
    }

    public void appendInequalities()
    {
      Vertex<InequalitiesGraphVertexValue> vertex = getSimulationState()
          .getInequalitiesGraph().getDag()
          .getVertex( new UnknownValueVertexValue( _unknownValue ) );
      if ( vertex == null )
      {
        return;
      }

      // An outgoing edge covers both constants and unknowns; for incoming edges only constant
      // sources are used, since an edge from another unknown is printed as that unknown's outgoing
      // edge.
      for ( IEdge<InequalitiesGraphVertexValue> outgoing : vertex.outgoing() )
      {
        InequalitiesGraphVertexValue targetVertexValue = outgoing.target().value();
        String sSecondOperand;
        if ( targetVertexValue instanceof ConstantVertexValue )
        {
          // Constant targets are printed as numbers and do not mark any unknown as mentioned.
          sSecondOperand = ( (ConstantVertexValue)targetVertexValue ).getNumber().toString();
        }
        else
        {
          UnknownValue value = ((UnknownValueVertexValue)targetVertexValue).getUnknownValue();
          UnknownValueProperties targetProperties = _unknownValueProperties.get( value );
          if ( targetProperties == null )
          {
            continue;
          }
          sSecondOperand = targetProperties._sReferenceName;
          targetProperties._bWasMentioned = true;
        }
        addInequalityExpression( _sReferenceName, outgoing, sSecondOperand );
      }

      // Go through incoming edges from constants
      for ( IEdge<InequalitiesGraphVertexValue> incoming : vertex.incoming() )
      {
        InequalitiesGraphVertexValue incomingSourceValue = incoming.source().value();
        if ( incomingSourceValue instanceof ConstantVertexValue )
        {
          ConstantVertexValue constantVertexValue = (ConstantVertexValue)incomingSourceValue;
          addInequalityExpression( constantVertexValue.getNumber().toString(), incoming, _sReferenceName );
        }
      }
    }

    public void appendNameIfNotMentioned()
    {
      if ( !_bWasMentioned )
      {
        _expressions.add( _sReferenceName );
      }
    }

    private void addInequalityExpression( String sFirstOperand, 
        IEdge edge, String sSecondOperand )
    {
      InequalityOperator operator = InequalitiesGraph.getInequalityOperator( edge );
      addExpression( sFirstOperand + ' ' + operator.toString() + ' ' + sSecondOperand  );
    }

    private void addExpression( final String sExpression )
    {
      _expressions.add( sExpression );
      // Marks this value as mentioned, so the third pass does not repeat its bare name.
      _bWasMentioned = true;
    }
  }
}
