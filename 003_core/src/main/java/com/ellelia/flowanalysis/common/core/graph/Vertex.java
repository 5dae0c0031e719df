/*
 * Graph node holding a value and lists of its incoming and outgoing edges. The lists change only
 * through package-private methods used by the graph classes, and callers get read-only views.
 */
package com.ellelia.flowanalysis.common.core.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Vertex node for graph.
 */
public final class Vertex<Value>
{
  private final Value _value;
  private final List<IEdge<Value>> _incoming = new ArrayList<IEdge<Value>>();
  private final List<IEdge<Value>> _outgoing = new ArrayList<IEdge<Value>>();

  public Vertex( Value value ) {
    _value = value;
  }

  public Value value() {
    return _value;
  }

  public Collection<IEdge<Value>> outgoing() {
    // Read-only view over the live list, so later edge changes show through it.
    return Collections.unmodifiableCollection( _outgoing );
  }

  public Collection<IEdge<Value>> incoming() {
    return Collections.unmodifiableCollection( _incoming );
  }

  void addIncoming( IEdge<Value> edge ) {
    _incoming.add( edge );
  }

  void addOutgoing( IEdge<Value> edge ) {
    _outgoing.add( edge );
  }

  public String toString() {
    return '[' + _value.toString() + ']';
  }

  void removeIncoming( IEdge<Value> edge ) {
    _incoming.remove( edge );
  }

  void removeOutgoing( IEdge<Value> edge ) {
    _outgoing.remove( edge );
  }

  /**
   * Returns the first matching edge or null; a second parallel edge from the same source is never
   * returned.
   */
  public IEdge<Value> getIncomingFrom( Vertex<Value> source ) {
    for ( IEdge<Value> edge : _incoming ) {
      if ( edge.source().equals( source ) ) {
        return edge;
      }
    }
    return null;
  }

  public IEdge<Value> getOutgoingTo( Vertex<Value> target ) {
    for ( IEdge<Value> edge : _outgoing ) {
      if ( edge.target().equals( target ) ) {
        return edge;
      }
    }
    return null;
  }

  /**
   * Identity equality and hash, so vertices holding equal values are still distinct keys in maps
   * and sets.
   */
  @Override
  public boolean equals( Object obj ) {
    return super.equals( obj );
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
