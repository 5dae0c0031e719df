/*
 * Renders a Dag as text. Each vertex becomes its value's string, followed, if it has outgoing
 * edges, by a parenthesised, comma-separated list of weight_target entries in outgoing-list order.
 * These strings are sorted and joined by single spaces, so the result does not depend on traversal
 * order. Example: vertex x with edges of weight 2 to y and 0 to z gives x(2_y,0_z).
 */
package com.ellelia.flowanalysis.common.core.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DagDumper
{
  private final Dag _dag;

  public DagDumper( Dag dag ) {
    _dag = dag;
  }

  public final String getDump() {
    List<String> componentsList = new ArrayList<String>();
    IVertexIterator vertexIterator = _dag.topologicalSortIterator();
    while ( vertexIterator.hasNext() ) {
      Vertex nextVertex = vertexIterator.nextVertex();
      componentsList.add( fullVertexDump( nextVertex ) );
    }
    // Plain string order, so an entry starting with 10 sorts before one starting with 9.
    Collections.sort( componentsList );
    StringBuilder result = new StringBuilder();
    final int size = componentsList.size();
    for ( int i = 0; i < size; i++ ) {
      result.append( componentsList.get( i ) );
      if ( i < size - 1 ) {
        result.append( ' ' );
      }
    }
    return result.toString();
  }

  private String fullVertexDump( Vertex vertex ) {
    String sVertexDump = getVertexDump( vertex );
    Collection<IEdge> outgoing = vertex.outgoing();
    if ( outgoing.isEmpty() ) {
      return sVertexDump;
    }
    StringBuilder result = new StringBuilder( sVertexDump );
    result.append( '(' );
    for ( Iterator<IEdge> iterator = outgoing.iterator(); iterator.hasNext(); ) {
      IEdge edge = iterator.next();
      result.append( getEdgeDump( edge ) );
      Vertex target = edge.target();
      result.append( getVertexDump( target ) );
      if ( iterator.hasNext() ) {
        result.append( ',' );
      }
    }
    result.append( ')' );
    return result.toString();
  }

  /**
   * Overridable hooks for how weights and values are printed; the weight gets an underscore so it
   * stays apart from the target's text.
   */
  protected String getEdgeDump( IEdge edge ) {
    return edge.weight() + "_";
  }

  protected String getVertexDump( Vertex vertex ) {
    return vertex.value().toString();
  }
}
