package com.ellelia.flowanalysis.common.core.graph;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;

/**
 * Base class with the expected interface for vertex value in {@link InequalitiesGraph}.
 */
public abstract class InequalitiesGraphVertexValue implements IDeepCloneable
{
  /**
   * Subclasses supply equals and hashCode so values can key graph maps.
   */
  protected InequalitiesGraphVertexValue() {
    // nothing to do
  }

  /**
   * Returns the value associated with this object in this graph.
   *
   * @return some associated value (not <b>null</b>).
   */
  public abstract Value getValue();
}
