package com.ellelia.flowanalysis.common.core.graph;

/**
 * Visitor for the vertex.
 */
public interface IVertexVisitor<Value>
{
  /**
   * Called once per vertex during a traversal.
   */
  void visit( Vertex<Value> vertex );
}
