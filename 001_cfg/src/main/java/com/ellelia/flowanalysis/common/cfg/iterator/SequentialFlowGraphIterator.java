package com.ellelia.flowanalysis.common.cfg.iterator;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.BackwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ICfeIterationDirection;

/** Simply iterates through control flow graph in sequential order */
public class SequentialFlowGraphIterator extends FlowGraphIterator {

  protected SequentialFlowGraphIterator(ICfeIterationDirection iterationDirection) {
    super(iterationDirection);
  }

  /**
   * Creates a new forward iterator starting from the given graph first elements
   *
   * @param cfg control flow graph
   * @return new iterator
   */
  public static FlowGraphIterator forwardIterator(ICfg cfg) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(ForwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfg);
    return iterator;
  }

  /**
   * Creates a new forward iterator starting from the given element
   *
   * @param cfe flow element from which forward iteration should be performed
   * @return new iterator
   */
  public static FlowGraphIterator forwardIterator(IControlFlowElement cfe) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(ForwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfe);
    return iterator;
  }

  /**
   * Creates a new backward iterator starting from given graph terminal points
   *
   * @param cfg control flow graph
   * @return new iterator
   */
  public static FlowGraphIterator backwardIterator(ICfg cfg) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(BackwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfg);
    return iterator;
  }

  /**
   * Creates a new backward iterator starting from given element
   *
   * @param cfe flow element from which backward iteration should be performed
   * @return new iterator
   */
  public static FlowGraphIterator backwardIterator(IControlFlowElement cfe) {
    FlowGraphIterator iterator = new SequentialFlowGraphIterator(BackwardCfeIterationDirection.INSTANCE);
    iterator.initialize(cfe);
    return iterator;
  }

  /**
   * Depth-first order: new elements are pushed to the front, and each element is queued at most
   * once.
   */
  @Override
  protected final void enqueueFirst(IControlFlowElement cfe) {
    if (isNotYetAdded(cfe)) {
      _queue.addFirst(cfe);
    }
  }

  @Override
  protected final void enqueueLast(IControlFlowElement element) {
    if (isNotYetAdded(element)) {
      _queue.addLast(element);
    }
  }

  @Override
  protected final IControlFlowElement fetchFromQueue() {
    return _queue.removeFirst();
  }

  /**
   * Marks the element as seen at enqueue time, so it can never be queued twice even before it is
   * fetched. The value 0 is unused.
   */
  private boolean isNotYetAdded(IControlFlowElement element) {
    return _iteratedElementsMap.put(element, 0) == null;
  }
}
