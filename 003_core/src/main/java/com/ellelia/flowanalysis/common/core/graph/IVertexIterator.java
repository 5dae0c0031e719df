/*
 * Iterator over vertices, advanced by nextVertex while hasNext holds.
 */
package com.ellelia.flowanalysis.common.core.graph;

/**
 * Iterate through vertices.
 */
public interface IVertexIterator<Value>
{
  Vertex<Value> nextVertex();

  boolean hasNext();
}
