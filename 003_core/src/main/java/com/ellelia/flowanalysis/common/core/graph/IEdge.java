/*
 * A directed edge from source to target with an integer weight.
 */
package com.ellelia.flowanalysis.common.core.graph;

/**
 * Typical graph edge.
 */
public interface IEdge<Value>
{
  public Vertex<Value> source();

  public Vertex<Value> target();

  public int weight();
}
