/*
 * Gives control flow graph walks a reverse order. A walk starts at the graph's terminal elements
 * and moves from each element to its predecessors.
 */
package com.ellelia.flowanalysis.common.cfg.iterator.direction;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

public class BackwardCfeIterationDirection implements ICfeIterationDirection {

  private BackwardCfeIterationDirection(){}

  @Override
  public IControlFlowElement[] getFirstElements( ICfg aCfg ) {
    return aCfg.getTerminals();
  }

  @Override
  public IControlFlowElement[] getFollowingElements( IControlFlowElement cfe ) {
    return cfe.getPreviousFlowElements();
  }

  /**
   * This is the shared instance; the private constructor keeps other code from creating more.
   */
  public static ICfeIterationDirection INSTANCE = new BackwardCfeIterationDirection();
}
