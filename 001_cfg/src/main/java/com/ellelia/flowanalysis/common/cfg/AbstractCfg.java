package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Base of the graph implementations: the iteration in both directions is derived from the leader
 * and the terminals that each subclass keeps.
 */
public abstract class AbstractCfg implements ICfg, Serializable {

  /**
   * Serializable so whole graphs can be stored; subclass fields that are not transient must be
   * serializable too.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Iterates the elements reached from the leader, each once.
   */
  @Override
  public Iterator<IControlFlowElement> iterator() {
    // Both directions use the same sequential iterator; only the starting point and the direction
    // of the links differ.
    return SequentialFlowGraphIterator.forwardIterator(this);
  }

  /**
   * Iterates the elements reached backwards from the terminals, each once.
   */
  @Override
  public FlowGraphIterator backwardIterator() {
    return SequentialFlowGraphIterator.backwardIterator(this);
  }
}
