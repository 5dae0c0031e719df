/*
 * Gives control flow graph walks a forward order. A walk starts at the graph's single leader
 * element and moves from each element to its possible successors.
 */
package com.ellelia.flowanalysis.common.cfg.iterator.direction;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;

public class ForwardCfeIterationDirection implements ICfeIterationDirection {

  private ForwardCfeIterationDirection(){}

  @Override
  public IControlFlowElement[] getFirstElements( ICfg aCfg ) {
    IControlFlowElement cfe = aCfg.getLeader();
    // A graph with no leader yields an empty start set, so a walk visits nothing instead of
    // starting from a null element.
    return cfe == null ? UControlFlowElement.EMPTY : new IControlFlowElement[]{cfe};
  }

  @Override
  public IControlFlowElement[] getFollowingElements( IControlFlowElement cfe ) {
    return cfe.getPossibleNextFlowElements();
  }

  public static ICfeIterationDirection INSTANCE = new ForwardCfeIterationDirection();
}
