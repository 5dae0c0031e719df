/*
 * Keeps the graph's vertices in a singly linked list of VertexInfo records in topological order,
 * where each record's position is its index in that list. New vertices are appended at the end.
 * The whole list is rebuilt by a post-order depth-first pass when an edge points to an equal or
 * earlier position, and also after any removal. Iterators walk the list from _first and throw from
 * nextVertex if createEdge or addVertex ran after they were made. Subclasses attach extra
 * per-vertex data by overriding createVertexInformation.
 */
package com.ellelia.flowanalysis.common.core.graph;

import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Directed acyclic graph.
 */
public class Dag<Value> extends Graph<Value> implements IDeepCloneable
{
  /**
   * Lets getVertex find a vertex by value; a later vertex with an equal value overwrites the
   * earlier entry.
   */
  private final Map<Value, Vertex<Value>> _valueVertexMap = new HashMap<Value, Vertex<Value>>();
  /**
   * One record per vertex. Its key set is what vertices() returns and where the depth-first
   * rebuild starts, in insertion order because the map is linked.
   */
  private final Map<Vertex<Value>, VertexInfo<Value>> _vertecesInformation = new LinkedHashMap<Vertex<Value>, VertexInfo<Value>>();
  /**
   * Head and tail of the linked list; both are null when the graph is empty.
   */
  private VertexInfo<Value> _first = null;
  private VertexInfo<Value> _last = null;

  /**
   * Incremented by createEdge and addVertex; iterators compare it with the value they captured.
   */
  private int _modificationsCount = 0;

  @Override
  public IEdge<Value> createEdge( Vertex<Value> source, Vertex<Value> target, int weight ) {
    _modificationsCount++;
    IEdge<Value> result = super.createEdge( source, target, weight );
    VertexInfo<Value> sourceInformation = _vertecesInformation.get( source );
    VertexInfo<Value> targetInformation = _vertecesInformation.get( target );
    // Unknown endpoints are appended source first, so an edge between two new vertices gets source
    // position below target position and needs no rebuild.
    if ( sourceInformation == null ) {
      sourceInformation = createVertexInformation( source );
      addLast( sourceInformation );
    }
    if ( targetInformation == null ) {
      targetInformation = createVertexInformation( target );
      addLast( targetInformation );
    }
    // Only an edge to an equal or earlier position breaks the order. For example, with B at 0 and
    // A appended at 1, an edge from A to B gives 1 >= 0 and triggers a rebuild.
    if ( sourceInformation.position() >= targetInformation.position() ) {
      recalculateVerticesList();
    }
    return result;
  }

  @Override
  public void removeEdge( IEdge<Value> edge ) {
    super.removeEdge( edge );
    // The rebuild calls reset on every record, which in ShortestDistancesDag also drops cached
    // distances.
    recalculateVerticesList();
  }

  @Override
  public Vertex<Value> getVertex( Value value ) {
    return _valueVertexMap.get( value );
  }

  @Override
  public void addVertex( Vertex<Value> vertex ) {
    _modificationsCount++;
    VertexInfo<Value> vertexInformation = _vertecesInformation.get( vertex );
    if ( vertexInformation == null ) {
      vertexInformation = createVertexInformation( vertex );
      addLast( vertexInformation );
      // Renumbers every vertex after the append, not just the new one.
      recalculateVerticesList();
    }
  }

  public final IVertexIterator<Value> iterator() {
    return topologicalSortIterator();
  }

  public final IVertexIterator<Value> topologicalSortIterator() {
    return topologicalSortIterator( _first );
  }

  protected final IVertexIterator<Value> topologicalSortIterator( VertexInfo<Value> firstVertex ) {
    return new TopologicalSortIterator( firstVertex );
  }

  public int vertexCount() {
    return _vertecesInformation.size();
  }

  public Set<Vertex<Value>> vertices() {
    return _vertecesInformation.keySet();
  }

  @Override
  public String toString() {
    return new DagDumper( this ).getDump();
  }

  protected VertexInfo<Value> createVertexInformation( Vertex<Value> vertex ) {
    return new VertexInfo<Value>( vertex );
  }

  protected final VertexInfo<Value> getVertexInformation( Vertex<Value> vertex ) {
    return _vertecesInformation.get( vertex );
  }

  /**
   * The vertex must be in this graph; otherwise the null record causes a NullPointerException.
   */
  protected final int getVertexPosition( Vertex<Value> vertex ) {
    return getVertexInformation( vertex ).position();
  }

  /**
   * The depth-first pass visits a vertex only after everything reachable from it. Numbering from
   * vertexCount()-1 downward therefore gives every edge a source position lower than its target
   * position.
   */
  private void recalculateVerticesList() {
    if ( vertexCount() == 0 ) {
      _first = null;
      _last = null;
      return;
    }
    new DepthFirstTraversor<Value>( new VerticesListRecalculator() ).traverseDepthFirst( this );
  }

  /**
   * Each visited record is prepended: it takes the current number and links to the previously
   * visited record. Example with edges A to B and B to C: the visit order is C, B, A, numbered 2,
   * 1, 0, linked A to B to C, with _first A and _last C.
   */
  private final class VerticesListRecalculator implements IVertexVisitor<Value>
  {
    private VertexInfo<Value> _next = null;
    private int _number = 0;

    public VerticesListRecalculator() {
      _number = vertexCount() - 1;
    }

    public void visit( Vertex<Value> vertex ) {
      VertexInfo<Value> vertexInfo = _vertecesInformation.get( vertex );
      vertexInfo.reset( _number, _next );
      _next = vertexInfo;
      if ( _number == 0 ) {
        _first = vertexInfo;
      }
      if ( _number == vertexCount() - 1 ) {
        _last = vertexInfo;
      }
      _number--;
    }
  }

  @Override
  public void removeVertex( Vertex<Value> vertex ) {
    // The base class first detaches every edge through the overridden removeEdge. The record and
    // value entry are then dropped, and a final rebuild renumbers the rest to positions 0 to n-1.
    super.removeVertex( vertex );
    _vertecesInformation.remove( vertex );
    _valueVertexMap.remove( vertex.value() );
    recalculateVerticesList();
  }

  /**
   * The position is the count before insertion, so positions stay 0 to n-1 in list order. The old
   * tail links to the new record, or the new record becomes the head when the list was empty.
   */
  private void addLast( VertexInfo<Value> vertexInformation ) {
    Vertex<Value> vertex = vertexInformation.vertex();
    vertexInformation.setPosition( vertexCount() );
    _vertecesInformation.put( vertex, vertexInformation );
    _valueVertexMap.put( vertex.value(), vertex );
    if ( _last != null ) {
      _last.setNext( vertexInformation );
    }
    else {
      _first = vertexInformation;
    }
    _last = vertexInformation;
  }

  /**
   * List node for one vertex: its position in the topological order (-1 until placed) and the link
   * to the next node.
   */
  protected static class VertexInfo<Value>
  {
    private final Vertex<Value> _vertex;
    private int _position = -1;
    private VertexInfo<Value> _next = null;

    public VertexInfo( Vertex<Value> vertex ) {
      _vertex = vertex;
    }

    public final Vertex<Value> vertex() {
      return _vertex;
    }

    public void reset( int position, VertexInfo<Value> next ) {
      _position = position;
      _next = next;
    }

    public final int position() {
      return _position;
    }

    public final void setPosition( int position ) {
      _position = position;
    }

    public final VertexInfo<Value> next() {
      return _next;
    }

    public final void setNext( VertexInfo<Value> next ) {
      _next = next;
    }
  }

  /**
   * Follows next links from the given record. The modification check runs in nextVertex, not in
   * hasNext, so a change shows up only on the next nextVertex call.
   */
  private final class TopologicalSortIterator implements IVertexIterator<Value>
  {
    private final int _expectedComodificationsCount;
    private VertexInfo<Value> _next = null;

    public TopologicalSortIterator( VertexInfo<Value> first ) {
      _expectedComodificationsCount = _modificationsCount;
      _next = first;
    }

    public Vertex<Value> nextVertex() {
      checkForComodification();
      if ( _next == null ) {
        throw new NoSuchElementException();
      }
      Vertex<Value> result = _next.vertex();
      _next = _next.next();
      return result;
    }

    public boolean hasNext() {
      return _next != null;
    }

    private void checkForComodification() {
      if ( _modificationsCount != _expectedComodificationsCount ) {
        throw new ConcurrentModificationException();
      }
    }
  }

  /**
   * Always builds a ShortestDistancesDag, whatever this graph's runtime class. It walks vertices
   * in topological order and recreates each outgoing edge between the copies with the same weight.
   */
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    ShortestDistancesDag<Value> result = new ShortestDistancesDag<Value>();
    VerticesCopies<Value> verticesCopies = new VerticesCopies<Value>( clones );
    for ( IVertexIterator<Value> vertexIterator = topologicalSortIterator(); vertexIterator.hasNext(); ) {
      Vertex<Value> sourceVertex = vertexIterator.nextVertex();
      Vertex<Value> sourceVertexCopy = verticesCopies.getVertexCopy( sourceVertex );
      for ( IEdge<Value> outgoing : sourceVertex.outgoing() ) {
        Vertex<Value> targetVertexCopy = verticesCopies.getVertexCopy( outgoing.target() );
        result.createEdge( sourceVertexCopy, targetVertexCopy, outgoing.weight() );
      }
    }

    return result;
  }

  /**
   * Maps each original vertex, by identity, to exactly one copy, so a vertex met through several
   * edges is copied once. The copy's value comes from UDeepCloning.tryClone with the shared clones
   * map.
   */
  private static final class VerticesCopies<Value>
  {
    private final Map<Vertex<Value>, Vertex<Value>> _copies = new IdentityHashMap();
    private final IdentityHashMap _clones;

    public VerticesCopies( IdentityHashMap clones ) {
      _clones = clones;
    }

    public Vertex<Value> getVertexCopy( Vertex<Value> vertex ) throws CloneNotSupportedException {
      Vertex<Value> result = _copies.get( vertex );
      if ( result == null ) {
        Value vertexValue = vertex.value();
        result = new Vertex<Value>( UDeepCloning.tryClone( _clones, vertexValue ) );
        _copies.put( vertex, result );
      }
      return result;
    }

  }
}
