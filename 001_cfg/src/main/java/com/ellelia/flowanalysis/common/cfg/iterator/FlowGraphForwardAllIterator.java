/*
 * Walks forward like the sequential iterator, but does not stop when the forward queue runs dry.
 * Predecessors seen along the way that were never iterated, plus the graph's terminals, are kept
 * aside. When the queue empties they are pushed back in, so regions unreachable from the start
 * elements are still visited. Each element is visited at most once, because enqueueFirst skips
 * anything already added.
 */
package com.ellelia.flowanalysis.common.cfg.iterator;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ForwardCfeIterationDirection;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** CFG iterator iterating through all yet unprocessed elements */
public final class FlowGraphForwardAllIterator extends SequentialFlowGraphIterator {

  /**
   * The insertion-ordered set keeps the pending elements free of duplicates and replays them in
   * the order they were found.
   */
  private final Collection<IControlFlowElement> _prevElements = new LinkedHashSet<>();

  private FlowGraphForwardAllIterator() {
    super(ForwardCfeIterationDirection.INSTANCE);
  }

  @Override
  public boolean hasNext() {
    if (super.hasNext()) {
      return true;
    }
    // Every pending element is pushed to the front and removed. Already-iterated ones are ignored
    // by enqueueFirst, so the set always ends empty.
    for (Iterator<IControlFlowElement> it = _prevElements.iterator(); it.hasNext(); ) {
      enqueueFirst(it.next());
      it.remove();
    }
    return super.hasNext();
  }

  @Override
  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    super.enqueueFollowingElements(cfe);
    for (IControlFlowElement element : cfe.getPreviousFlowElements()) {
      // Only predecessors not yet accepted are kept; a visited one would be discarded at replay
      // anyway.
      if (!_iteratedElementsMap.containsKey(element)) {
        _prevElements.add(element);
      }
    }
  }

  @Override
  protected void initialize(ICfg cfg) {
    super.initialize(cfg);
    // Terminals are kept aside rather than queued, so they are reached only after the forward walk
    // from the start elements is exhausted.
    for (IPossibleTerminal terminal : cfg.getTerminals()) {
      _prevElements.add(terminal);
    }
  }

  public static FlowGraphForwardAllIterator iterator(ICfg cfg) {
    FlowGraphForwardAllIterator iterator = new FlowGraphForwardAllIterator();
    iterator.initialize(cfg);
    return iterator;
  }
}
