/*
 * Base directed graph whose edges live only in their endpoints' incoming and outgoing lists.
 * Creating an edge registers it in both lists, and removing it detaches it from both. Removing a
 * vertex detaches each of its edges through removeEdge, so a subclass override runs once per edge.
 */
package com.ellelia.flowanalysis.common.core.graph;

import java.util.ArrayList;

/**
 * Graph implementation.
 */
public abstract class Graph<Value> implements IGraph<Value>
{
  public IEdge<Value> createEdge( Vertex<Value> source, Vertex<Value> target, int weight ) {
    return new Edge<Value>( source, target, weight );
  }

  public void removeEdge( IEdge<Value> edge ) {
    edge.source().removeOutgoing( edge );
    edge.target().removeIncoming( edge );
  }

  public void removeVertex( Vertex<Value> vertex ) {
    // The lists are copied first because removeEdge changes them while the loop is iterating.
    for ( IEdge<Value> edge : new ArrayList<IEdge<Value>>( vertex.incoming() ) ) {
      removeEdge( edge );
    }
    for ( IEdge<Value> edge : new ArrayList<IEdge<Value>>( vertex.outgoing() ) ) {
      removeEdge( edge );
    }
  }

  private final static class Edge<Value> implements IEdge<Value>
  {
    private final Vertex<Value> _source;
    private final Vertex<Value> _target;
    private final int _weight;

    public Edge( Vertex<Value> source, Vertex<Value> target, int weight ) {
      _source = source;
      _target = target;
      _weight = weight;
      _source.addOutgoing( this );
      _target.addIncoming( this );
    }

    public Vertex<Value> source() {
      return _source;
    }

    public Vertex<Value> target() {
      return _target;
    }

    public int weight() {
      return _weight;
    }
  }
}
