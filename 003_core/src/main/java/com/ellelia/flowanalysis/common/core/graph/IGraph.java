/*
 * Operations for a directed graph with integer-weighted edges. Vertices are looked up by value and
 * iterated in an order the implementation chooses.
 */
package com.ellelia.flowanalysis.common.core.graph;

import java.util.Set;

/**
 * Typical graph interface.
 */
public interface IGraph<Value>
{
  IEdge<Value> createEdge( Vertex<Value> source, Vertex<Value> target, int weight );

  void removeEdge( IEdge<Value> edge );

  void removeVertex( Vertex<Value> vertex );

  Vertex<Value> getVertex( Value value );

  IVertexIterator<Value> iterator();

  int vertexCount();

  Set<Vertex<Value>> vertices();

  void addVertex( Vertex<Value> vertex );
}
