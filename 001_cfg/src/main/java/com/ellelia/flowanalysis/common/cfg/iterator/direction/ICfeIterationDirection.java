package com.ellelia.flowanalysis.common.cfg.iterator.direction;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

/**
 * Strategy that lets one iterator walk a CFG forward or backward without knowing which.
 */
public interface ICfeIterationDirection {

  /**
   * Gets the first control flow elements from the CFG based on the
   * iteration direction.
   */
  public IControlFlowElement[] getFirstElements(ICfg aCfg);

  /**
   * Gets all following control flow elements from the current one based on the iteration direction.
   */
  public IControlFlowElement[] getFollowingElements(IControlFlowElement cfe);
}
