package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

/**
 * Interface CFG represent data flow relation between source code elements.
 * <br>
 * Base flow graph implementation is directed: each vertex has number of successors/predecessors.
 * Two special elements of graph are leader of control flow and group of terminal elements.
 */
public interface ICfg extends Iterable<IControlFlowElement> {

  /**
   * Returns first processed element of flow graph
   * @return leader flow element
   */
  IControlFlowElement getLeader();

  /**
   * Returns terminal element of flow graph
   * @return terminal elements collection
   */
  IPossibleTerminal[] getTerminals();

  /**
   * Returns backward iterator that iterates flow element graph from terminals to leader
   * @return iterator
   */
  FlowGraphIterator backwardIterator();

  /**
   * Traverses through whole CFG and performs given processor actions on each found CFG element
   * @param processor processor instance
   */
  void processCfg(ICfgProcessor processor);

  /**
   * Traverses through whole CFG and reads data from elements using given processor
   * @param reader processor instance
   */
  void readCfg(ICfgReadProcessor reader);
}
