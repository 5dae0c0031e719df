/*
 * Adds single-source shortest distances to the ordered DAG. Each vertex's record is a Distances
 * object that caches distances from that vertex in an array indexed by vertex position. The cache
 * is filled on the first query by relaxing later vertices in topological order. It is dropped when
 * an edge is added or the order is rebuilt. Paths are then recovered by walking back from the
 * target along edges whose weights match the cached distances exactly.
 */
package com.ellelia.flowanalysis.common.core.graph;

import com.ellelia.xtest.common.math.UInteger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Dag with possibility to calculate the shortest distances.
 */
public class ShortestDistancesDag<Value> extends Dag<Value>
{
  @Override
  public IEdge<Value> createEdge( Vertex<Value> source, Vertex<Value> target, int weight ) {
    // Every cache is cleared before adding, because a new edge can shorten distances and may shift
    // positions.
    for ( IVertexIterator<Value> iter = topologicalSortIterator(); iter.hasNext(); ) {
      getDistances( iter.nextVertex() ).clearDistances();
    }
    return super.createEdge( source, target, weight );
  }

  /**
   * Returns null when either vertex is unknown to the graph or the target is unreachable from the
   * source; a source queried for itself gives 0.
   */
  public Integer getShortestDistance( Vertex<Value> source, Vertex<Value> target ) {
    if ( getVertexInformation( target ) == null ) {
      return null;
    }
    Distances sourceDistances = getDistances( source );
    if ( sourceDistances == null ) {
      return null;
    }
    // A null array means not yet computed or invalidated, so it is filled lazily here.
    if ( sourceDistances.distances() == null ) {
      calculateShortestDistances( sourceDistances );
    }
    return sourceDistances.getDistanceTo( target );
  }

  public List<Vertex<Value>> getShortestDistancePath( Vertex<Value> source, Vertex<Value> target ) {
    Integer shortestDistance = getShortestDistance( source, target );
    if ( shortestDistance == null ) {
      return null;
    }
    Distances distances = getDistances( source );
    return distances.getShortestDistancePath( target );
  }

  private Distances getDistances( Vertex<Value> vertex ) {
    return (Distances)getVertexInformation( vertex );
  }

  @Override
  protected VertexInfo<Value> createVertexInformation( Vertex<Value> vertex ) {
    return new Distances( vertex );
  }

  private void calculateShortestDistances( Distances sourceDistances ) {
    sourceDistances.initializeDistances();
    Integer[] aDistances = sourceDistances.distances();
    // Starts right after the source; vertices earlier in the order cannot be reached from it and
    // keep null.
    IVertexIterator<Value> nextVerticesIterator = topologicalSortIterator( sourceDistances.next() );
    while ( nextVerticesIterator.hasNext() ) {
      Vertex<Value> nextVertex = nextVerticesIterator.nextVertex();
      relax( aDistances, nextVertex );
    }
  }

  /**
   * Takes the minimum over incoming edges whose source already has a distance, and those
   * predecessors come earlier in the order. Example: edges S to A weight 3, S to B 1 and B to A 1
   * give B = 1 and A = min(0+3, 1+1) = 2. With no reached predecessor the slot becomes null.
   */
  private void relax( Integer[] aDistances, Vertex<Value> vertex ) {
    Integer distance = null;
    for ( Iterator<IEdge<Value>> incomingEdgesIterator = vertex.incoming().iterator(); incomingEdgesIterator.hasNext(); ) {
      IEdge<Value> incomingEdge = incomingEdgesIterator.next();
      Integer distanceToPredecessor = aDistances[getVertexPosition( incomingEdge.source() )];
      if ( distanceToPredecessor != null ) {
        if ( distance == null || distance > distanceToPredecessor + incomingEdge.weight() ) {
          distance = UInteger.get( distanceToPredecessor + incomingEdge.weight() );
        }
      }
    }
    aDistances[getVertexPosition( vertex )] = distance;
  }

  private final class Distances extends VertexInfo<Value>
  {
    private Integer[] _aDistances = null;

    public Distances( Vertex<Value> vertex ) {
      super( vertex );
    }

    public void initializeDistances() {
      // Sized to the vertex count at compute time, with the source's own slot set to 0.
      _aDistances = new Integer[vertexCount()];
      _aDistances[position()] = UInteger.get( 0 );
    }

    public Integer[] distances() {
      return _aDistances;
    }

    @Override
    public void reset( int position, VertexInfo<Value> next ) {
      super.reset( position, next );
      // Renumbering changes the positions the array is indexed by, so the cached array is
      // discarded.
      clearDistances();
    }

    public void clearDistances() {
      _aDistances = null;
    }

    public Integer getDistanceTo( Vertex<Value> vertex ) {
      return _aDistances[getVertexPosition( vertex )];
    }

    /**
     * Walks back from the target, prepending each vertex, so the list runs from source to target
     * inclusive. In the example above it picks B for A (1+1 = 2) and S for B, giving [S, B, A].
     */
    private LinkedList<Vertex<Value>> getShortestDistancePath( Vertex<Value> targetVertex ) {
      Integer integerDistance = getDistanceTo( targetVertex );
      LinkedList<Vertex<Value>> path = new LinkedList<Vertex<Value>>();
      Vertex<Value> vertex = targetVertex;
      // The walk ends at the source's own position, since with zero weights other vertices can
      // also have a distance of 0.
      while ( getVertexPosition( vertex ) != position() ) {
        Vertex<Value> source = findPredecessor( vertex, integerDistance );
        path.addFirst( vertex );
        integerDistance = getDistanceTo( vertex = source );
      }
      path.addFirst( vertex );
      return path;
    }

    /**
     * Returns the source of the first incoming edge whose distance plus weight equals the given
     * distance; the Integer is unboxed, so the comparison is numeric. Among ties, the order of
     * incoming edges decides. If nothing matches, it throws IllegalStateException.
     */
    private Vertex<Value> findPredecessor( Vertex<Value> vertex, Integer distanceToTarget ) {
      for ( IEdge<Value> edge : vertex.incoming() ) {
        Vertex<Value> source = edge.source();
        Integer distanceToSource = getDistanceTo( source );
        if ( distanceToSource != null ) {
          if ( distanceToSource + edge.weight() == distanceToTarget ) {
            return source;
          }
        }
      }
      throw new IllegalStateException();
    }
  }

}
