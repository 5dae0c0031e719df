package com.ellelia.flowanalysis.common.core.graph;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Static methods related to directed graphs.
 */
public final class UGraph
{
  /**
   * Not instantiable; holds only static helpers.
   */
  private UGraph() {
    // static class
  }

  /**
   * Provides collection of predeccesors.
   *
   * @param vertex vertex whose preceecors will be returned
   * @return a list with predeccesors
   */
  public static Collection<Vertex> getPredecessors( Vertex vertex ) {
    // A predecessor appears once per incoming edge, so parallel edges give duplicates.
    Collection<IEdge> incomingEdges = vertex.incoming();
    Collection<Vertex> predecessors = new ArrayList<Vertex>( incomingEdges.size() );
    for ( IEdge incoming : incomingEdges ) {
      predecessors.add( incoming.source() );
    }
    return predecessors;
  }

  /**
   * Provides collection of sucessors.
   *
   * @param vertex vertex whose successors will be returned
   * @return a list with successors
   */
  public static Collection<Vertex> getSuccessors( Vertex vertex ) {
    // A successor appears once per outgoing edge, so parallel edges give duplicates.
    Collection<IEdge> outgoingEdges = vertex.outgoing();
    Collection<Vertex> successors = new ArrayList<Vertex>( outgoingEdges.size() );
    for ( IEdge outgoing : outgoingEdges ) {
      successors.add( outgoing.target() );
    }
    return successors;
  }
}
