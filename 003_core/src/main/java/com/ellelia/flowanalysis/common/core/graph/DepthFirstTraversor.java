/*
 * Visits every vertex of a Dag once per traversal in depth-first post-order, calling the visitor
 * on a vertex only after all vertices reachable from it.
 */
package com.ellelia.flowanalysis.common.core.graph;

import java.util.HashSet;
import java.util.Set;

public class DepthFirstTraversor<Value>
{
  private final IVertexVisitor<Value> _visitor;
  private final Set<Vertex<Value>> _visitedVertices = new HashSet<Vertex<Value>>();

  public DepthFirstTraversor( IVertexVisitor<Value> visitor ) {
    _visitor = visitor;
  }

  public void traverseDepthFirst( Dag<Value> dag ) {
    _visitedVertices.clear();
    for ( Vertex<Value> v : dag.vertices() ) {
      traverseDepthFirst( v );
    }
  }

  private void traverseDepthFirst( Vertex<Value> vertex ) {
    // Add returns false for a vertex already seen, which stops revisits and repeated visitor
    // calls.
    if ( !_visitedVertices.add( vertex ) ) {
      return;
    }
    for ( IEdge<Value> outgoing : vertex.outgoing() ) {
      traverseDepthFirst( outgoing.target() );
    }
    _visitor.visit( vertex );
  }

}
