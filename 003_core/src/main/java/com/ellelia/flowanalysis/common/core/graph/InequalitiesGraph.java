/*
 * Keeps a weighted directed acyclic graph of ordering relations between symbolic unknown values
 * and numeric constants: an edge from a to b records a <= b or a < b, and its weight says which.
 * New relations come in through addInequality or the assertion modifications. Each is merged with
 * any relation already derivable from shortest distances. It becomes value changes when an unknown
 * is squeezed to one integer or when a path collapses into an equality. Queries read the same dag:
 * compare derives the relation between two values from a direct implicit edge or a path length,
 * and two ConstantFinder instances walk outgoing or incoming edges for the tightest upper or lower
 * constant bound. Contradictions are thrown as ErroneousFactException, and value substitutions are
 * handed back through the Modifications argument rather than applied here.
 */
package com.ellelia.flowanalysis.common.core.graph;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IModification;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.InequalitiesGraphDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.ErroneousFactException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.NotEqualityFactResolver;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UInequality;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class InequalitiesGraph implements IDeepCloneable
{
  /**
   * Copies the fields shallowly through Object.clone and then gives the clone its own copy of the
   * dag from the shared identity map, so the two graphs do not share the dag field. The meter is
   * stopped in finally even when cloning throws.
   */
  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException
  {
    _DEEP_CLONE_PM.start();
    try {
      InequalitiesGraph clone = (InequalitiesGraph)super.clone();
      clones.put( this, clone );
      // The clone is registered in clones before the DAG is cloned, so any reference back to this
      // graph reached during that clone resolves to the same copy.
      clone._dag = UDeepCloning.getClone( clones, _dag );

      return clone;
    }
    finally {
      _DEEP_CLONE_PM.stop();
    }
  }

  /**
   * Returns the live dag, not a copy, so edges changed through it change this graph's relations as
   * well.
   */
  public Dag getDag()
  {
    return _dag;
  }

  /**
   * Maps both values to vertices without creating vertices for unknowns, so an unknown the graph
   * has never seen gives null, meaning nothing is known. Numeric constants, and boolean constants
   * turned into int, still get a vertex in the dag through getOrCreateVertex. A query against a
   * new constant therefore inserts it and orders it against the other constants. Values of any
   * other kind give null.
   */
  public InequalityOperator compare( Value value1, Value value2 )
  {
    _COMPARING_PROFILER.start();
    try {
      Vertex vertexFirst = getOrCreateVertex( value1, false );
      if( vertexFirst == null ) {
        return null;
      }

      Vertex vertexSecond = getOrCreateVertex( value2, false );
      if( vertexSecond == null ) {
        return null;
      }

      return compare( vertexFirst, vertexSecond );
    }
    finally {
      _COMPARING_PROFILER.stop();
    }
  }

  /**
   * Takes the largest lower bound reachable through incoming edges, including bounds inherited
   * from smaller unknowns, and rounds a decimal bound up to an integer: 2.3 becomes 3 and 4.0
   * stays 4. Returns null when the value has no vertex or no constant below it.
   */
  public BigInteger getHighestLowerBound( UnknownValue unknownValue )
  {
    Number bound = _LOWER_BOUND_CONSTANTS.findConstant( _dag, unknownValue, new HashSet<UnknownValue>() );
    if( bound instanceof BigInteger ) {
      return (BigInteger)bound;
    }
    if( bound instanceof BigDecimal ) {
      double val = Math.ceil( bound.doubleValue() );
      return BigDecimal.valueOf( val ).toBigInteger();
    }
    return null;
  }
  
  /**
   * Same search as getHighestLowerBound without rounding, so a floating-point value's bound comes
   * back as the BigDecimal that was found.
   */
  public Number getHighestLowerBoundNumber( UnknownValue unknownValue )
  {
    return _LOWER_BOUND_CONSTANTS.findConstant( _dag, unknownValue, new HashSet<UnknownValue>() );
  }

  /**
   * True when the value's vertex has at least one incoming edge, from a constant or from another
   * unknown; false when the value has no vertex.
   */
  public boolean hasAnyLowerBound( UnknownValue unknownValue ) {
    return _LOWER_BOUND_CONSTANTS.hasAnyEdge( _dag, unknownValue, new HashSet<Value>() );
  }

  /**
   * Edges whose source value is in ignoredValues do not count; the set is only read here.
   */
  public boolean hasAnyLowerBound( UnknownValue unknownValue, Set<Value> ignoredValues ) {
    return _LOWER_BOUND_CONSTANTS.hasAnyEdge( _dag, unknownValue, ignoredValues );
  }

  /**
   * Mirrors getHighestLowerBound over outgoing edges, keeping the smallest bound and rounding a
   * decimal down: 7.9 becomes 7.
   */
  public BigInteger getLowestUpperBound( UnknownValue unknownValue )
  {
    Number bound = _UPPER_BOUND_CONSTANTS.findConstant( _dag, unknownValue, new HashSet<UnknownValue>() );
    if( bound instanceof BigInteger ) {
      return (BigInteger)bound;
    }
    if( bound instanceof BigDecimal ) {
      double val = Math.floor( bound.doubleValue() );
      return BigDecimal.valueOf( val ).toBigInteger();
    }
    return null;
  }

  public Number getLowestUpperBoundNumber( UnknownValue unknownValue )
  {
    return _UPPER_BOUND_CONSTANTS.findConstant( _dag, unknownValue, new HashSet<UnknownValue>() );
  }

  /**
   * Counterpart of hasAnyLowerBound over outgoing edges, that is, any value known to be at or
   * above this one.
   */
  public boolean hasAnyUpperBound( UnknownValue unknownValue ) {
    return _UPPER_BOUND_CONSTANTS.hasAnyEdge( _dag, unknownValue, new HashSet<Value>() );
  }

  public boolean hasAnyUpperBound( UnknownValue unknownValue, Set<Value> ignoredValues ) {
    return _UPPER_BOUND_CONSTANTS.hasAnyEdge( _dag, unknownValue, ignoredValues );
  }

  /**
   * Applies the assertion at once to the simulation context, so a false assertion between two
   * constants throws from this call.
   */
  public void assertInequality( ISimulationContext simulationContext, Value firstOperand, Value secondOperand, InequalityOperator ineqOperator )
  {
    Modifications.apply( simulationContext, getInequalityAssertion( firstOperand, secondOperand, ineqOperator ) );
  }

  /**
   * Queues the same assertion in replacements instead of applying it, so it takes effect only when
   * those modifications are applied.
   */
  public void assertInequality( Modifications replacements, Value firstOperand, Value secondOperand, InequalityOperator ineqOperator )
  {
    replacements.add( getInequalityAssertion( firstOperand, secondOperand, ineqOperator ));
  }

  /**
   * The operands are captured as finals so that the check runs later, at apply time, against the
   * context passed in then.
   */
  private IModification getInequalityAssertion( final Value firstOperand, final Value secondOperand, final InequalityOperator ineqOperator )
  {
    return new IModification()
    {
      @Override
      public void apply( ISimulationContext context, Modifications subReplacements )
      {
        // When neither operand is unknown, both are cast to NumericConstant and the outcome is
        // decided directly: asserting 3 < 2 throws, while 2 < 3 passes and adds no edge.
        if( !(firstOperand instanceof UnknownValue) && !(secondOperand instanceof UnknownValue) ) {
          //both operands are constants
          boolean result = UInequality.calculateBooleanResult( (NumericConstant)firstOperand, (NumericConstant)secondOperand, ineqOperator );
          if( !result ) {
            throw new ErroneousFactException( "Inequality assertion error" );
          }
        }
        else {
          addInequality( context, subReplacements, firstOperand, secondOperand, ineqOperator );
        }
      }
    };
  }

  /**
   * Puts the unknown operand first. For a constant-versus-unknown pair the operator is inverted,
   * so 5 < x is stored as x > 5. A pair with no unknown operand, or an unknown paired with a
   * non-numeric value, changes nothing.
   */
  public void addInequality( ISimulationContext context, Modifications replacements, Value firstOperand, Value secondOperand, InequalityOperator ineqOperator )
  {
    _ADDING_PROFILER.start();
    try {
      if( firstOperand instanceof UnknownValue ) {
        UnknownValueVertexValue vertex1Value = new UnknownValueVertexValue( (UnknownValue)firstOperand );
        if( secondOperand instanceof UnknownValue ) {
          addValueValueInequality( context, replacements, vertex1Value, (UnknownValue)secondOperand, ineqOperator );
        }
        else if( secondOperand instanceof NumericConstant ) {
          // A fresh visited set starts the fact propagation that follows from this one inequality.
          addValueConstantInequality( context, replacements, vertex1Value, (NumericConstant)secondOperand, ineqOperator,
                                      new HashSet<UnknownValue>() );
        }
      }
      else if( secondOperand instanceof UnknownValue && firstOperand instanceof NumericConstant ) {
        UnknownValueVertexValue vertex2Value = new UnknownValueVertexValue( (UnknownValue)secondOperand );
        addValueConstantInequality( context, replacements, vertex2Value, (NumericConstant)firstOperand,
                                    ineqOperator.invert(), new HashSet<UnknownValue>() );
      }
    }
    finally {
      _ADDING_PROFILER.stop();
    }
  }

  /**
   * Moves every relation of oldValue onto newValue and merges each with what newValue already has.
   * Returns quietly when oldValue has no vertex, or when newValue is neither an unknown nor a
   * numeric or boolean constant. The edge lists are copied first because removing edges changes
   * them while the loops run.
   */
  public void replaceValue( ISimulationContext context, Modifications replacements, UnknownValue oldValue, Value newValue )
  {
    _VALUE_REPLACING_PROFILER.start();
    try {
      Vertex oldVertex = _dag.getVertex( new UnknownValueVertexValue( oldValue ) );
      if( oldVertex == null ) {
        return;
      }
      // Unlike compare, this call may create a vertex for an unknown newValue, which joins the dag
      // with its first edge.
      Vertex newVertex = getOrCreateVertex( newValue, true );
      if( newVertex == null ) {
        return;
      }
      List<IEdge> incoming = new ArrayList<IEdge>( oldVertex.incoming() );
      for( IEdge edge : incoming ) {
        // An incoming edge meant source relation old; after it is removed, the same relation is
        // asserted as source relation new, merged through setRelationToExistingValues.
        InequalityOperator inequalityOperator = getInequalityOperator( edge );
        Vertex source = edge.source();
        _dag.removeEdge( edge );
        setRelationToExistingValues( context, replacements, inequalityOperator, source, newVertex );
      }
      List<IEdge> outgoing = new ArrayList<IEdge>( oldVertex.outgoing() );
      for( IEdge edge : outgoing ) {
        InequalityOperator inequalityOperator = getInequalityOperator( edge );
        Vertex target = edge.target();
        _dag.removeEdge( edge );
        setRelationToExistingValues( context, replacements, inequalityOperator, newVertex, target );
      }
    }
    finally {
      _VALUE_REPLACING_PROFILER.stop();
    }
  }

  /**
   * Turns an edge weight back into the less-type operator that produced it. Any weight other than
   * the strict or plain non-strict one, such as the implicit weight 2, reads as the implicit form.
   */
  public static InequalityOperator getInequalityOperator( IEdge edge )
  {
    switch( edge.weight() ) {
    case _STRICT_INEQUALITY_EDGE_WEIGHT:
      return InequalityOperator.LESS_THAN;
    case _NOT_STRICT_INEQUALITY_EDGE_WEIGHT:
      return InequalityOperator.LESS_THAN_OR_EQUAL;
    default:
      return InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT;
    }
  }

  /**
   * Handles the self-relation that arises when replaceValue moves an edge whose other end is the
   * new vertex itself. A non-strict self-relation is dropped as trivially true; a strict one, x <
   * x, is a contradiction.
   */
  private void setRelationToExistingValues( ISimulationContext context, Modifications replacements,
                                            InequalityOperator ineqOperator, Vertex first, Vertex second )
  {
    if( first.equals( second ) ) {
      if( ineqOperator.isStrict() ) {
        // resulted to an edge with no weight on itself
        // it means that there was previous inequality between this value and itself
        throw new ErroneousFactException( "Inequality contradiction:", first.value() + " could not be " + ineqOperator + " than " + second.value() );
      }
      return;
    }
    setRelationToExistingNotEqualValues( context, replacements, ineqOperator, first, second );
  }

  /**
   * Does nothing for a value that never got a vertex.
   */
  public void removeValue( UnknownValue unknownValue )
  {
    Vertex vertex = _dag.getVertex( new UnknownValueVertexValue( unknownValue ) );
    if( vertex == null ) {
      return;
    }
    _dag.removeVertex( vertex );
  }

  @Override
  public String toString()
  {
    return new InequalitiesGraphDumper( this ).getDump();
  }

  /**
   * Returns TRUE when the known relation implies the checked one, FALSE when it implies its
   * negation, and null when either operand is null or nothing decisive is known. Equal operands
   * are decided at once: x <= x is TRUE and x < x is FALSE.
   */
  public Boolean checkInequality( InequalityOperator checkedInequalityOperator, Value firstOperand, Value secondOperand )
  {
    if( firstOperand == null || secondOperand == null ) {
      //firstOperand or secondOperand is missing
      return null;
    }

    if( firstOperand.equalValue( secondOperand ) ) {
      return !checkedInequalityOperator.isStrict();
    }

    InequalityOperator knownInequalityOperator = compare( firstOperand, secondOperand );
    if( null == knownInequalityOperator ) {
      // nothing is known
      return null;
    }

    // A known < proves a checked <=, because the strict form of <= is <. A known <= against a
    // checked < stays undecided and falls through to null.
    if( checkedInequalityOperator.isEquivalent( knownInequalityOperator )
        || knownInequalityOperator.isEquivalent( checkedInequalityOperator.getStrict() ) ) {
      return Boolean.TRUE;
    }

    // The negation is cast back to InequalityOperator. A known < negates to >=, so checking either
    // >= or its strict form > answers FALSE.
    InequalityOperator negatedKnownInequalityOperator = (InequalityOperator)knownInequalityOperator.negate();
    if( checkedInequalityOperator.isEquivalent( negatedKnownInequalityOperator )
        || checkedInequalityOperator.isEquivalent( negatedKnownInequalityOperator.getStrict() 
        ) ) {
      return Boolean.FALSE;
    }

    // firstOperand and secondOperand not related
    return null;
  }

  //PRIVATE--------------------------------------------------------------------

  private InequalityOperator compare( Vertex vertex1, Vertex vertex2 )
  {
    // Direct implicit edges are looked up first because a shortest distance cannot tell an
    // implicit non-strict edge from a plain one. Only a direct implicit edge is ever reported as
    // implicit.
    IEdge edge = vertex1.getOutgoingTo( vertex2 );
    if( edge != null && edge.weight() == _NOT_STRICT_IMPLICIT_INEQUALITY_EDGE_WEIGHT ) {
      return InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT;
    }
    edge = vertex2.getOutgoingTo( vertex1 );
    if( edge != null && edge.weight() == _NOT_STRICT_IMPLICIT_INEQUALITY_EDGE_WEIGHT ) {
      return InequalityOperator.GREATER_THAN_OR_EQUAL_IMPLICIT;
    }

    // A path from vertex1 to vertex2 puts vertex1 below vertex2. A positive total means every edge
    // on it was non-strict, while a strict edge makes the total zero or less. Example: weights 1
    // and -10000 sum to -9999, read as LESS_THAN; two edges of weight 1 sum to 2, read as
    // LESS_THAN_OR_EQUAL.
    Integer distance1to2 = _dag.getShortestDistance( vertex1, vertex2 );
    if( distance1to2 != null ) {
      return distance1to2 > 0 ? InequalityOperator.LESS_THAN_OR_EQUAL : InequalityOperator.LESS_THAN;
    }
    // The reverse direction is tried only when no forward path exists and gives the greater-type
    // results; null means the two vertices are unordered.
    Integer distance2to1 = _dag.getShortestDistance( vertex2, vertex1 );
    if( distance2to1 != null ) {
      return distance2to1 > 0 ? InequalityOperator.GREATER_THAN_OR_EQUAL : InequalityOperator.GREATER_THAN;
    }
    return null;
  }

  /**
   * When both values already have vertices, the new relation is merged with any derivable one.
   * Otherwise at least one side is new, no relation can exist yet, and the edge is written
   * directly, which also brings the new vertex or vertices into the dag.
   */
  private void addValueValueInequality( ISimulationContext context, Modifications replacements,
                                        UnknownValueVertexValue vertex1Value, UnknownValue unknownValue2,
                                        InequalityOperator ineqOperator )
  {
    UnknownValueVertexValue vertex2Value = new UnknownValueVertexValue( unknownValue2 );
    Vertex vertex1 = _dag.getVertex( vertex1Value );
    Vertex vertex2 = _dag.getVertex( vertex2Value );
    if( vertex1 != null && vertex2 != null ) {
      setRelationToExistingNotEqualValues( context, replacements, ineqOperator, vertex1, vertex2 );
    }
    else {
      if( vertex1 == null ) {
        vertex1 = new Vertex<>( vertex1Value );
      }
      if( vertex2 == null ) {
        vertex2 = new Vertex<>( vertex2Value );
      }
      setInequality( vertex1, vertex2, ineqOperator );
    }
  }

  /**
   * Merges a new relation with the one already known. With a known relation, an empty intersection
   * means the facts contradict, and an intersection equal to the old operator means the new fact
   * adds nothing. Without one, a non-strict relation may first be tightened to strict by a
   * not-equal fact before the edge is written.
   */
  private void setRelationToExistingNotEqualValues( ISimulationContext context, Modifications replacements,
                                                    InequalityOperator inequalityOperator, Vertex vertex1, Vertex vertex2 )
  {
    InequalityOperator oldOperator = compare( vertex1, vertex2 );
    if( oldOperator != null ) {
      Operator intersection = inequalityOperator.intersection( oldOperator );
      if( intersection == null ) {
        throw new ErroneousFactException( "Error in relation between vertices:",
                                          "First vertex could not be " + inequalityOperator + " than second vertex." );
      }
      // Only a changed intersection goes on to changeInequality, so an unchanged relation leaves
      // the dag untouched.
      if( !intersection.equals( oldOperator ) ) {
        changeInequality( replacements, vertex1, vertex2, intersection );
      }
    }
    else {
      // Both directions are checked because checkNotEqualAssertions looks only among the facts of
      // its second vertex's unknown value.
      inequalityOperator = checkNotEqualAssertions( context, inequalityOperator, vertex1, vertex2 );
      inequalityOperator = checkNotEqualAssertions( context, inequalityOperator, vertex2, vertex1 );
      setInequality( vertex1, vertex2, inequalityOperator );
    }
  }

  /**
   * Turns x <= y into x < y when vertex2's unknown value carries a NotEqualAssertion against
   * vertex1's value. Strict operators come back unchanged, and when vertex2 is a constant nothing
   * is looked up.
   */
  private InequalityOperator checkNotEqualAssertions( ISimulationContext context, InequalityOperator inequalityOperator, Vertex vertex1, Vertex vertex2 )
  {
    if( inequalityOperator.isStrict() ) {
      return inequalityOperator;
    }
    InequalitiesGraphVertexValue vertexValue2 = (InequalitiesGraphVertexValue)vertex2.value();
    if( vertexValue2 instanceof UnknownValueVertexValue ) {
      UnknownValue unknownValue2 = ((UnknownValueVertexValue)vertexValue2).getUnknownValue();
      Value value1 = ((InequalitiesGraphVertexValue)vertex1.value()).getValue();
      for( IFact fact : context.getSimulationState().getFacts( unknownValue2 ) ) {
        if( fact instanceof NotEqualAssertion ) {
          UnknownValue assertionOperand1 = ((NotEqualAssertion)fact).getFirstOperand();
          Value assertionOperand2 = ((NotEqualAssertion)fact).getSecondOperand();
          if( (assertionOperand1.equals( unknownValue2 ) && assertionOperand2.equals( value1 ))
              || (assertionOperand2.equals( value1 ) && assertionOperand1.equals( unknownValue2 )) ) {
            return inequalityOperator.getStrict();
          }
        }
      }
    }
    return inequalityOperator;
  }

  /**
   * Used once two vertices are known to be equal: the shortest path between them, in whichever
   * direction one exists, is collapsed onto a single vertex. If neither direction has a path,
   * nothing is collapsed and no value change is added.
   */
  private void collapse( Modifications replacements, Vertex vertex1, Vertex vertex2 )
  {
    List<Vertex> path = _dag.getShortestDistancePath( vertex1, vertex2 );
    if( path != null ) {
      // vertex1 <= vertex2
      collapse( replacements, path );
    }
    else {
      path = _dag.getShortestDistancePath( vertex2, vertex1 );
      if( path != null ) {
        // vertex2 <= vertex1
        collapse( replacements, path );
      }
    }
  }

  /**
   * All vertices on an equality path stand for the same value. One vertex is kept: the single
   * constant on the path if there is one, otherwise the first vertex. Two constants on one path
   * throw, since distinct constants cannot be equal. Every other vertex gets a ValueChange to the
   * kept value and hands its outside edges to the kept vertex.
   */
  private void collapse( Modifications replacements, List<Vertex> path )
  {
    Vertex vertexToHold = null;
    for( Vertex vertex : path ) {
      if( vertex.value() instanceof ConstantVertexValue ) {
        if( vertexToHold == null ) {
          vertexToHold = vertex;
        }
        else {
          throw new ErroneousFactException( "Attempt to collapse path with two constants:", vertex.value() + ", " + vertexToHold );
        }
      }
    }
    if( vertexToHold == null ) {
      vertexToHold = path.get( 0 );
    }
    Value replacement = ((InequalitiesGraphVertexValue)vertexToHold.value()).getValue();
    for( Vertex vertex : path ) {
      if( vertex.equals( vertexToHold ) ) {
        continue;
      }
      // The cast holds because a path carries at most one constant and that constant is always the
      // kept vertex.
      replacements.add( new ValueChange( ((UnknownValueVertexValue)vertex.value()).getUnknownValue(), replacement ));

      List<IEdge> incoming = new ArrayList<IEdge>( vertex.incoming() );
      for( IEdge inEdge : incoming ) {
        Vertex source = inEdge.source();
        // Edges between path vertices are dropped, since after merging they would become loops on
        // the kept vertex.
        if( path.contains( source ) ) {
          _dag.removeEdge( inEdge );
          continue;
        }

        IEdge connection = source.getOutgoingTo( vertexToHold );
        if (connection != null) {
          // A smaller weight is the stronger relation (-10000 strict, 1 non-strict, 2 implicit).
          // So an existing weight 1 beats an incoming 2, while an incoming -10000 replaces an
          // existing 1.
          if (connection.weight() <= inEdge.weight()) {
            // remove incoming edge to vertex to be collapsed since connection has stronger or equal weight to vertex to hold vertex
            _dag.removeEdge(inEdge);
            continue;
          }
          else {
            // remove real connection - it will be replaced by a stronger weight
            _dag.removeEdge(connection);
          }
        }
        // set incoming connection to vertexToHold node with weight of inEdge
        _dag.removeEdge( inEdge );
        _dag.createEdge( source, vertexToHold, inEdge.weight() );
      }
      // Outgoing edges are redirected the same way, now running from the kept vertex to each
      // target outside the path.
      List<IEdge> outgoing = new ArrayList<IEdge>( vertex.outgoing() );
      for( IEdge outEdge : outgoing ) {
        Vertex target = outEdge.target();
        if( path.contains( target ) ) {
          _dag.removeEdge( outEdge );
          continue;
        }

        IEdge connection = vertexToHold.getOutgoingTo( target );
        if (connection != null) {
          if (connection.weight() <= outEdge.weight()) {
            // remove outgoing edge of vertex to be collapsed since connection has stronger or equal weight
            _dag.removeEdge(outEdge);
            continue;
          }
          // remove real connection - it will be replaced by a stronger weight
          _dag.removeEdge(connection);
        }
        // set outgoing connection to vertexToHold node with weight of outEdge
        _dag.removeEdge( outEdge );
        _dag.createEdge( vertexToHold, target, outEdge.weight() );
      }
    }
  }

  /**
   * EQUAL collapses the two vertices. NOT_EQUAL adds no edge, since edges here record only
   * orderings. Any other operator is cast to InequalityOperator and replaces the edge.
   */
  private void changeInequality( Modifications replacements, Vertex vertex1, Vertex vertex2, Operator newOperator )
  {
    if( UOperator.isAnyOf( newOperator, UOperator.EQUAL ) ) {
      collapse( replacements, vertex1, vertex2 );
    }
    else if( UOperator.isAnyOf( newOperator, UOperator.NOT_EQUAL ) ) {
      // nothing to do
    }
    else {
      setInequality( vertex1, vertex2, (InequalityOperator)newOperator );
    }
  }

  /**
   * Records valueValue op numericConstant, keeping at most one constant bound edge per direction
   * on an existing vertex. It then derives further bounds from PLUS and MINUS facts on the same
   * value. relationValues carries the unknowns already handled so that fact-driven recursion stops
   * at cycles.
   */
  private void addValueConstantInequality( ISimulationContext context, Modifications replacements, UnknownValueVertexValue valueValue,
                                           NumericConstant numericConstant, InequalityOperator ineqOperator, Set<UnknownValue> relationValues )
  {
    Vertex valueVertex = _dag.getVertex( valueValue );
    // Strict integer bounds become non-strict by shifting the constant: x > 3 becomes x >= 4 and x
    // < 3 becomes x <= 2, so integer bounds can be compared by value alone. The shifted constant
    // keeps the original constant's type.
    if( (numericConstant instanceof IntegerConstant) && ineqOperator.isStrict() ) {
      IntegerConstant cons = (IntegerConstant)numericConstant;
      if( ineqOperator == InequalityOperator.GREATER_THAN ) {
        numericConstant = IntegerConstant.get( cons.getType(), cons.getValue().add( BigInteger.ONE ) );
        ineqOperator = InequalityOperator.GREATER_THAN_OR_EQUAL;
      }
      else if( ineqOperator == InequalityOperator.LESS_THAN ) {
        numericConstant = IntegerConstant.get( cons.getType(), cons.getValue().subtract( BigInteger.ONE ) );
        ineqOperator = InequalityOperator.LESS_THAN_OR_EQUAL;
      }
    }
    ConstantVertexValue constantValue = new ConstantVertexValue( numericConstant );
    if( valueVertex != null ) {
      // checkPreviousConstant removes a looser bound edge in the same direction. It returns false
      // when the existing bound is already as tight, and then no edge is added and the
      // pinned-value check is skipped.
      boolean needToAdd = checkPreviousConstant( valueValue, numericConstant.getNumber(), ineqOperator);
      if (needToAdd) {
        setRelationToExistingNotEqualValues( context, replacements, ineqOperator, valueVertex, getVertexForConstant( constantValue ) );
        // A new bound may pin the value: with x >= 4 and x <= 4 it becomes the constant 4.
        checkUnknownValueBecamesKnown( replacements, valueValue, numericConstant.getType() );
      }
    }
    else {
      // A value with no vertex has no earlier relations, so the edge is written directly and
      // brings the new vertex into the dag.
      valueVertex = new Vertex<>( valueValue );
      setInequality( valueVertex, getVertexForConstant( constantValue ), ineqOperator );
    }
    // Runs on every path above, including when the bound was already implied; the visited set is
    // what limits the recursion.
    addAdditionalInequalitiesFromFacts( context, replacements, valueValue.getUnknownValue(), numericConstant, ineqOperator,
                                        relationValues );
  }

  /**
   * Returns false when either const1 + const2 or const1 - const2 falls outside the range of
   * const1's type, so that derived bound is skipped instead of computed. For example, with a type
   * maximum of 100, 60 and 50 fail because their sum is 110. Non-integer constants are not
   * checked.
   */
  private boolean checkNoOverflow( NumericConstant const1, NumericConstant const2 )
  {
    TypeRange typeRange = new TypeRange( const1.getType() );
    if( (const1 instanceof IntegerConstant) && (const2 instanceof IntegerConstant) ) {
      BigInteger bi1 = ((IntegerConstant)const1).getValue();
      BigInteger bi2 = ((IntegerConstant)const2).getValue();
      BigInteger result1 = bi1.add( bi2 );
      BigInteger result2 = bi1.subtract( bi2 );
      return     result1.compareTo( typeRange.getMax() ) <= 0 && result1.compareTo( typeRange.getMin() ) >= 0
              && result2.compareTo( typeRange.getMax() ) <= 0 && result2.compareTo( typeRange.getMin() ) >= 0;
    }
    return true;
  }
  
  /**
   * Carries a new bound on firstOperand across PLUS and MINUS facts to the other unknown in each
   * fact, then recurses through addValueConstantInequality. relationValues.add returns false for
   * an unknown already visited, which ends the recursion on cyclic facts.
   */
  private void addAdditionalInequalitiesFromFacts( ISimulationContext context, Modifications replacements,
                                                   UnknownValue firstOperand, NumericConstant secondOperand, InequalityOperator ineqOperator,
                                                   Set<UnknownValue> relationValues )
  {
    //check new facts caused by new inequality
    if( !relationValues.add( firstOperand ) ) {
      return;
    }

    for( IFact fact : context.getSimulationState().getFacts( firstOperand ) ) {
      if( !(fact instanceof BinaryExpressionFact) ) {
        continue;
      }

      BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
      BinaryOperator operator = binaryFact.getExpression().getOperator();
      if( operator != BinaryOperator.PLUS && operator != BinaryOperator.MINUS ) {
        continue;
      }

      // The arithmetic below treats the transformed fact as lhs = x op s, with x being
      // firstOperand and exactly one of lhs and s a constant.
      binaryFact = NotEqualityFactResolver.transform( binaryFact, firstOperand );
      Value leftHandSide = binaryFact.getLeftHandSide();
      operator = binaryFact.getExpression().getOperator();
      Value factSecondOperand = binaryFact.getExpression().getSecondOperand();

      //here we can not operate with ineqOperator directly, we should invert it in different cases
      UnknownValue relValue = null; //value which is used recursively
      NumericConstant relConst = null; //other part of inequality
      InequalityOperator relOperator = null; //operator for new inequality
      // For a constant left side c and an unknown s: c = x + s turns x <= k into s >= c - k, which
      // is why the operator is inverted; c = x - s gives s = x - c, so x <= k gives s <= k - c.
      // Example: x <= 5 and 10 = x + y yield y >= 5.
      if( leftHandSide instanceof NumericConstant && factSecondOperand instanceof UnknownValue ) {
        NumericConstant factNC = (NumericConstant)leftHandSide;
        relValue = (UnknownValue)factSecondOperand;
        if( operator == BinaryOperator.PLUS && checkNoOverflow( factNC, secondOperand ) ) {
          relConst = factNC.subtract( secondOperand );
          relOperator = ineqOperator.invert();
        }
        else if( operator == BinaryOperator.MINUS && checkNoOverflow( secondOperand, factNC ) ) {
          relConst = secondOperand.subtract( factNC );
          relOperator = ineqOperator;
        }
      }
      else if( factSecondOperand instanceof NumericConstant && leftHandSide instanceof UnknownValue ) {
        NumericConstant factNC = (NumericConstant)factSecondOperand;
        relValue = (UnknownValue)leftHandSide;
        if( operator == BinaryOperator.PLUS && checkNoOverflow( secondOperand, factNC ) ) {
          relConst = secondOperand.add( factNC );
          relOperator = ineqOperator;
        }
        else if( operator == BinaryOperator.MINUS && checkNoOverflow( secondOperand, factNC ) ) {
          relConst = secondOperand.subtract( factNC );
          relOperator = ineqOperator;
        }
      }
      // A derived bound is added only when checkInequality returns null for it. No derivation
      // happens when the overflow check fails or the fact has neither of the shapes handled above.
      if( relOperator != null && null == checkInequality( relOperator, relValue, relConst ) ) {
        addValueConstantInequality( context, replacements, new UnknownValueVertexValue( relValue ), relConst, relOperator,
                                    relationValues );
      }
    }
  }

  /**
   * Compares the tightest bounds after rounding to integers. An upper bound below the lower bound
   * is a contradiction, and equal bounds fix the value as that integer of the given type.
   * Floating-point types are skipped, because equal rounded bounds do not pin a real value. A
   * missing bound on either side leaves the value unknown.
   */
  private void checkUnknownValueBecamesKnown( Modifications replacements, UnknownValueVertexValue valueValue, IModelGeneralType type )
  {
    if( UModelGeneralType.isFloatingPointType( type ) ) {
      return;
    }
    UnknownValue unknownValue = valueValue.getUnknownValue();
    BigInteger upperBound = getLowestUpperBound( unknownValue );
    BigInteger lowerBound = getHighestLowerBound( unknownValue );
    if( upperBound == null || lowerBound == null ) {
      return;
    }
    int compareTo = upperBound.compareTo( lowerBound );
    if( compareTo < 0 ) {
      throw new ErroneousFactException( "Inequality assertion error" );
    }
    else if( compareTo == 0 ) {
      replacements.add( new ValueChange( unknownValue, IntegerConstant.get( type, upperBound ) ));
    }
  }

  /**
   * For an unknown value this returns its vertex; when there is none, it returns a new vertex not
   * yet in the dag if createVertexForNewUnknownValue is true, else null. A boolean constant is
   * first turned into the dialect's int logical constant so it can be ordered with numbers. Any
   * other non-numeric value gives null, and a numeric constant always ends up with a vertex in the
   * dag.
   */
  private Vertex getOrCreateVertex( Value anyValue, boolean createVertexForNewUnknownValue )
  {
    if( anyValue instanceof UnknownValue ) {
      UnknownValueVertexValue vertexValue = new UnknownValueVertexValue( (UnknownValue)anyValue );
      Vertex vertex = _dag.getVertex( vertexValue );
      if( createVertexForNewUnknownValue && vertex == null ) {
        vertex = new Vertex<>( vertexValue );
      }
      return vertex;
    }
    else {
      if( anyValue instanceof BooleanConstant ) {
        BooleanConstant booleanConstant = (BooleanConstant)anyValue;
        anyValue = UConstant.getLogicalConstant( booleanConstant.getType().getLanguageDialect().findPrimitive( "int" ),
                                                 booleanConstant.getValue() );
      }
      if( !(anyValue instanceof NumericConstant) ) {
        return null;
      }
      return getVertexForConstant( new ConstantVertexValue( (NumericConstant)anyValue ) );
    }
  }

  /**
   * Reuses the vertex of an equal constant value when there is one; otherwise inserts the
   * constant, ordered against every existing constant.
   */
  private Vertex getVertexForConstant( ConstantVertexValue constantValue )
  {
    Vertex constantVertex = _dag.getVertex( constantValue );
    if( constantVertex != null ) {
      return constantVertex;
    }
    return addConstant( constantValue );
  }

  /**
   * The operator's direction picks the bound: a less-type operator sets an upper bound, any other
   * operator a lower bound.
   */
  private boolean checkPreviousConstant( UnknownValueVertexValue valueValue, Number newConstant, InequalityOperator operator )
  {
    if( operator.isLessType() ) {
      return _UPPER_BOUND_CONSTANTS.checkPreviousConstant( _dag, valueValue, newConstant, operator );
    }
    else {
      return _LOWER_BOUND_CONSTANTS.checkPreviousConstant( _dag, valueValue, newConstant, operator );
    }
  }

  /**
   * Inserts a constant and links it with strict edges to every constant already in the dag, so
   * constants stay totally ordered and any path through them yields bounds. The constants are
   * collected before any edge is added, so the walk never sees the new vertex.
   */
  private Vertex addConstant( ConstantVertexValue constant )
  {
    List<Vertex> constants = new ArrayList<Vertex>();
    IVertexIterator vertexIterator = _dag.topologicalSortIterator();
    while( vertexIterator.hasNext() ) {
      Vertex vertex = vertexIterator.nextVertex();
      if( vertex.value() instanceof ConstantVertexValue ) {
        constants.add( vertex );
      }
    }
    Vertex result = new Vertex<>( constant );
    for( Vertex vertex : constants ) {
      setConstantsInequality( result, constant, vertex );
    }
    if( constants.size() == 0 ) {
      // vertex for first constant must be added explicitly
      _dag.addVertex( result );
    }
    return result;
  }

  /**
   * Orders the new constant against one existing constant with a strict edge from the smaller to
   * the larger. A positive compare result means the new constant is greater, so the edge runs from
   * the existing constant to it. Inserting 5 beside 3 and 8 adds 3 -> 5 and 5 -> 8.
   */
  private void setConstantsInequality( Vertex constantVertex, ConstantVertexValue constant, Vertex objectVertex )
  {
    int compareResult = UInequality.compare( constant.getNumber(),
                                             ((ConstantVertexValue)objectVertex.value()).getNumber() );
    boolean isLess = compareResult > 0;
    if( isLess ) {
      _dag.createEdge( objectVertex, constantVertex, _STRICT_INEQUALITY_EDGE_WEIGHT );
    }
    else {
      _dag.createEdge( constantVertex, objectVertex, _STRICT_INEQUALITY_EDGE_WEIGHT );
    }
  }

  /**
   * Edges always point from the smaller side to the larger one: x <= y is stored as x -> y, and x
   * > y as y -> x with the strict weight.
   */
  private void setInequality( Vertex vertex1, Vertex vertex2, InequalityOperator ineqOperator )
  {
    if( ineqOperator.isLessType() ) {
      setEdge( createWeight( ineqOperator ), vertex1, vertex2 );
    }
    else {
      //greater 
      setEdge( createWeight( ineqOperator ), vertex2, vertex1 );
    }
  }

  /**
   * Strict operators map to -10000, implicit non-strict ones to 2, and other non-strict ones to 1;
   * a smaller weight means a stronger relation throughout the class. The method is static so that
   * ConstantFinder can compare weights with it.
   */
  private static int createWeight( InequalityOperator ineqOperator )
  {
    return ineqOperator.isStrict()
           ? _STRICT_INEQUALITY_EDGE_WEIGHT
           : (ineqOperator.isImplicit()
              ? _NOT_STRICT_IMPLICIT_INEQUALITY_EDGE_WEIGHT
              : _NOT_STRICT_INEQUALITY_EDGE_WEIGHT);
  }

  /**
   * Keeps at most one edge from vertexFrom to vertexTo by replacing any existing one, whatever its
   * weight; an edge in the reverse direction is left alone.
   */
  private void setEdge( int weight, Vertex vertexFrom, Vertex vertexTo )
  {
    IEdge oldEdge = vertexFrom.getOutgoingTo( vertexTo );
    if( oldEdge != null ) {
      // vertexes already connected, the old edge is replaced
      _dag.removeEdge( oldEdge );
    }
    _dag.createEdge( vertexFrom, vertexTo, weight );
  }

  //ATTRIBUTES-----------------------------------------------------------------

  private ShortestDistancesDag _dag = new ShortestDistancesDag<Value>();

  /**
   * Each meter is started and stopped in a try/finally around the operation it is named after.
   */
  private static final PerformanceMeter _COMPARING_PROFILER = UProfiler.getMeter( "InequalitiesGraph.compare" );
  private static final PerformanceMeter _ADDING_PROFILER = UProfiler.getMeter( "InequalitiesGraph.addInequality" );
  private static final PerformanceMeter _VALUE_REPLACING_PROFILER = UProfiler.getMeter( "InequalitiesGraph.replaceValue" );
  private static final PerformanceMeter _DEEP_CLONE_PM = UProfiler.getMeter( "InequalitiesGraph.deepClone" );

  /**
   * The weights encode how strong a relation is and shape the shortest distances. A strict edge's
   * -10000 keeps a path's total at zero or below unless the path has more than 5000 other edges,
   * and compare reads that as strict. A path of only non-strict edges totals at least 1.
   */
  private static final int _STRICT_INEQUALITY_EDGE_WEIGHT = -10000;
  private static final int _NOT_STRICT_INEQUALITY_EDGE_WEIGHT = 1;
  private static final int _NOT_STRICT_IMPLICIT_INEQUALITY_EDGE_WEIGHT = 2;

  //INNER CLASSES--------------------------------------------------------------
  private static abstract class ConstantFinder
  {
    /**
     * Receives the sign of UInequality.compare(current, candidate) and decides whether the
     * candidate is the tighter bound.
     */
    protected abstract boolean shouldReplace( int modification );

    /**
     * Sets the search direction: outgoing edges lead to values above, incoming edges to values
     * below.
     */
    protected abstract Collection<IEdge> getEdges( Vertex vertex );

    /**
     * Turns a neighbour's number into a bound for this value, given whether the edge is strict. It
     * returns null for number types it does not handle, and such an edge is skipped.
     */
    protected abstract Number getNumber( Number number, boolean isStrict );

    /**
     * Gives the value at the far end of an edge in the search direction.
     */
    protected abstract Value getValue( IEdge edge );

    /**
     * Stops at the first edge whose far value is not ignored; that far value may be an unknown
     * rather than a constant.
     */
    public boolean hasAnyEdge(Dag dag, UnknownValue unknownValue, Set<Value> ignoredValues) {
      Vertex vertex = dag.getVertex( new UnknownValueVertexValue( unknownValue) );
      if (vertex == null) {
        return false;
      }
      Collection<IEdge> edges = getEdges(vertex);
      for (IEdge<InequalitiesGraphVertexValue> edge: edges) {
        if (!ignoredValues.contains(getValue(edge))) {
          return true;
        }
      }
      return false;
    }

    /**
     * Combines the bounds from every edge in the search direction, following unknown neighbours
     * through matchDeep, and keeps the tightest by shouldReplace. recursiveValues is shared across
     * the whole walk, so an unknown reached twice is explored once; the starting value is not
     * added to it. Example for upper bounds: x <= 10 and x <= y with y <= 7 give one candidate
     * from 10 and one from 7, and the smaller is kept.
     */
    public final Number findConstant( Dag dag, UnknownValue unknownValue, Set<UnknownValue> recursiveValues )
    {
      Vertex vertex = dag.getVertex( new UnknownValueVertexValue( unknownValue ) );
      if( vertex == null )
        return null;

      Number accumulation = null;
      Collection<IEdge> edges = getEdges( vertex );
      for( IEdge edge : edges ) {
        Number result = matchDeep( dag, edge, recursiveValues, unknownValue );
        if( result != null ) {
          if( accumulation == null ) {
            accumulation = result;
          }
          else {
            if( shouldReplace( UInequality.compare( accumulation, result ) ) ) {
              accumulation = result;
            }
          }
        }
      }
      return accumulation;
    }

    /**
     * Looks at the first constant bound edge in this direction. If the new bound is tighter, or
     * equal in value with a smaller weight, the old edge is removed and true lets the caller add
     * the new edge; otherwise false reports the new bound as already implied. With no such edge
     * the result is true. Example for upper bounds: an old x <= 10 is replaced by x <= 5 but kept
     * against x <= 20.
     */
    public final boolean checkPreviousConstant( Dag<Value> dag, UnknownValueVertexValue valueValue, Number newConstant,
                                                InequalityOperator operator )
    {
      IEdge edge = findEdge( dag, valueValue );
      if( edge != null ) {
        int newWeight = InequalitiesGraph.createWeight( operator );
        boolean shouldReplace = shouldReplace(
                ((NumericConstant)getValue( edge )).getNumber(), edge.weight(), newConstant, newWeight );
        if( shouldReplace ) {
          dag.removeEdge( edge );
        }
        else {
          return false;
        }
      }
      return true;
    }

    /**
     * Compares raw constant values. For equal values the smaller weight wins, so x < 5 replaces x
     * <= 5 but x <= 5 does not replace x < 5.
     */
    private boolean shouldReplace( Number number1, int weight1, Number number2, int weight2 )
    {
      int modification = UInequality.compare( number1, number2 );
      if( 0 == modification ) {
        return weight2 < weight1;
      }
      else {
        return shouldReplace( modification );
      }
    }

    /**
     * Returns the first edge to a constant whose number getNumber can handle, or null.
     */
    private IEdge findEdge( Dag dag, UnknownValueVertexValue valueValue )
    {
      Vertex vertex = dag.getVertex( valueValue );
      if( vertex == null ) {
        return null;
      }
      Collection<IEdge> edges = getEdges( vertex );
      for( IEdge edge : edges ) {
        if( match( edge, valueValue ) != null ) {
          return edge;
        }
      }
      return null;
    }

    /**
     * Constant-only form of matchDeep used by findEdge, so unknown neighbours are not followed. An
     * integer constant bounding a floating-point value is widened to BigDecimal so that the
     * decimal bound rule applies.
     */
    private Number match( IEdge edge, UnknownValueVertexValue valueValue )
    {
      Value vertexValue = getValue( edge );
      if( vertexValue instanceof NumericConstant ) {
        Number number = ((NumericConstant)vertexValue).getNumber();
        if( UModelGeneralType.isFloatingPointType( valueValue.getUnknownValue().getType() ) ) {
          if( number instanceof BigInteger ) {
            number = new BigDecimal( (BigInteger)number );
          }
        }
        return getNumber( number, edge.weight() == _STRICT_INEQUALITY_EDGE_WEIGHT );
      }
      return null;
    }

    /**
     * Resolves one edge to a bound. An unknown neighbour is searched recursively, and its bound
     * passes through getNumber again with this edge's strictness, so x < y with y <= 7 gives x a
     * strict bound derived from 7. A neighbour already in relationValues gives null, which breaks
     * cycles.
     */
    private Number matchDeep( Dag dag, IEdge edge, Set<UnknownValue> relationValues , UnknownValue mainUnknownValue)
    {
      Value vertexValue = getValue( edge );
      if( vertexValue instanceof NumericConstant ) {
        Number number = ((NumericConstant)vertexValue).getNumber();
        if( UModelGeneralType.isFloatingPointType( mainUnknownValue.getType() ) ) {
          if( number instanceof BigInteger ) {
            number = new BigDecimal( (BigInteger)number );
          }
        }
        return getNumber( number, edge.weight() == _STRICT_INEQUALITY_EDGE_WEIGHT );
      }
      else if( vertexValue instanceof UnknownValue ) {
        // we have indirect inequality between mainUnknownValue and vertexValue
        UnknownValue unknownValue = (UnknownValue)vertexValue;
        if( !relationValues.add( unknownValue ) ) {
           return null;
        }
        Number result = findConstant( dag, (UnknownValue)vertexValue, relationValues );
        if( result != null ) {
          if( UModelGeneralType.isFloatingPointType( mainUnknownValue.getType() ) ) {
            if( result instanceof BigInteger ) {
              result = new BigDecimal( (BigInteger)result );
            }
          }
          return getNumber( result, edge.weight() == _STRICT_INEQUALITY_EDGE_WEIGHT );
        }
      }
      return null;
    }
  }

  /**
   * Upper bounds: outgoing edges lead to values at least as large, and a candidate replaces the
   * current bound when it is smaller, that is, when the compare result is positive.
   */
  private static final ConstantFinder _UPPER_BOUND_CONSTANTS = new ConstantFinder()
  {
    @Override
    protected Value getValue( IEdge edge )
    {
      return ((InequalitiesGraphVertexValue)edge.target().value()).getValue();
    }

    @Override
    protected Collection<IEdge> getEdges( Vertex vertex )
    {
      return vertex.outgoing();
    }

    @Override
    protected boolean shouldReplace( int modification )
    {
      return modification > 0;
    }

    // UIntegerInterval adjusts integer and decimal numbers for strictness; any other Number type
    // gives null.
    @Override
    protected Number getNumber( Number number, boolean strict )
    {
      if( number instanceof BigInteger ) {
        return UIntegerInterval.getUpperBoundInteger( number, strict );
      }
      else if( number instanceof BigDecimal ) {
        return UIntegerInterval.getUpperBoundDecimal( number, strict );
      }
      return null;
    }
  };

  /**
   * Lower bounds: incoming edges come from values at most as large, and a candidate replaces the
   * current bound when it is larger, that is, when the compare result is negative.
   */
  private static final ConstantFinder _LOWER_BOUND_CONSTANTS = new ConstantFinder()
  {
    @Override
    protected Value getValue( IEdge edge )
    {
      return ((InequalitiesGraphVertexValue)edge.source().value()).getValue();
    }

    @Override
    protected Collection<IEdge> getEdges( Vertex vertex )
    {
      return vertex.incoming();
    }

    @Override
    protected boolean shouldReplace( int modification )
    {
      return modification < 0;
    }

    @Override
    protected Number getNumber( Number number, boolean strict )
    {
      if( number instanceof BigInteger ) {
        return UIntegerInterval.getLowerBoundInteger( number, strict );
      }
      else if( number instanceof BigDecimal ) {
        return UIntegerInterval.getLowerBoundDecimal( number, strict );
      }
      return null;
    }
  };
}
