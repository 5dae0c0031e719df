/*
 * Iterates forward from an exception block's leader, following only elements that
 * UExceptionBlock.contains reports as inside that block. Ordinary successors go to the front of
 * the queue and try-block linked elements to the back. Iteration therefore ends once nothing
 * inside the block remains to visit.
 */
package com.ellelia.flowanalysis.common.cfg.iterator;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.utils.UExceptionBlock;

/** Special implementation of forward iterator that stops iteration when exception block ends. */
public final class ForwardExceptionBlockIterator extends SequentialFlowGraphIterator {
  private IExceptionBlock _boundBlock;

  private ForwardExceptionBlockIterator() {
    super(ForwardCfeIterationDirection.INSTANCE);
  }

  @Override
  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    // Successors come straight from getPossibleNextFlowElements instead of the direction object,
    // so that each one can be filtered by the block.
    for (IControlFlowElement nextElement : cfe.getPossibleNextFlowElements()) {
      if (UExceptionBlock.contains(_boundBlock, nextElement)) {
        enqueueFirst(nextElement);
      }
    }
    for (IControlFlowElement nextElement : UExceptionBlock.getAllTryBlockLinkedElements(cfe)) {
      if (UExceptionBlock.contains(_boundBlock, nextElement)) {
        enqueueLast(nextElement);
      }
    }
  }

  private void initialize(IExceptionBlock exceptionBlock) {
    // The leader is queued before the bound is set, and it is never itself tested against the
    // block. The bound is first consulted when next() enqueues the leader's followers.
    initialize(exceptionBlock.getLeader());
    _boundBlock = exceptionBlock;
  }

  public static FlowGraphIterator iterator(IExceptionBlock exceptionBlock) {
    final ForwardExceptionBlockIterator iterator = new ForwardExceptionBlockIterator();
    iterator.initialize(exceptionBlock);
    return iterator;
  }
}
