/*
 * An abstract worklist traversal of a control flow graph. The direction object supplies the
 * starting elements and each element's followers; subclasses decide queue order and bookkeeping
 * through enqueueFirst, enqueueLast and fetchFromQueue. _iteratedElementsMap is shared with
 * subclasses, which use it to skip revisits and to store a per-element number: 0 in the sequential
 * iterator, a weighted distance in the shortest-path finder. One of the initialize methods must
 * run before hasNext or next is used.
 */
package com.ellelia.flowanalysis.common.cfg.iterator;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ICfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.utils.UExceptionBlock;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FlowGraphIterator implements Iterator<IControlFlowElement> {

  private final ICfeIterationDirection _iterationDirection;
  protected final LinkedList<IControlFlowElement> _queue = new LinkedList<>();
  /**
   * Key presence marks an element as already accepted for iteration; the Integer value means
   * whatever the subclass stores.
   */
  protected final Map<IControlFlowElement, Integer> _iteratedElementsMap = new IdentityHashMap();

  protected FlowGraphIterator(ICfeIterationDirection iterationDirection) {
    _iterationDirection = iterationDirection;
  }

  /**
   * @throws UnsupportedOperationException
   * @see java.util.Iterator#remove()
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * @see java.util.Iterator#next()
   */
  @Override
  public final IControlFlowElement next() {
    // Followers are enqueued only after the current element has been taken off the queue. This
    // lets a subclass compare against the element's final value.
    IControlFlowElement currentElement = fetchFromQueue();
    enqueueFollowingElements(currentElement);
    return currentElement;
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    // An empty queue ends iteration; subclasses may override this to refill the queue first.
    return !_queue.isEmpty();
  }

  protected void initialize(ICfg cfg) {
    for (IControlFlowElement element : _iterationDirection.getFirstElements(cfg)) {
      enqueueFirst(element);
    }
  }

  protected void initialize(IControlFlowElement cfe) {
    // A null start leaves the queue empty, so hasNext is false at once.
    if (cfe != null) {
      enqueueFirst(cfe);
    }
  }

  protected abstract void enqueueFirst(IControlFlowElement cfe);

  protected abstract void enqueueLast(IControlFlowElement cfe);

  protected final void enqueueLast(List<IControlFlowElement> collection) {
    for (IControlFlowElement toAdd : collection) {
      enqueueLast(toAdd);
    }
  }

  protected void enqueueFollowingElements(IControlFlowElement cfe) {
    // Ordinary followers go to the front and try-block linked elements to the back. For the
    // sequential subclass this means normal flow is followed depth-first and exception targets are
    // left for later.
    for (IControlFlowElement following : _iterationDirection.getFollowingElements(cfe)) {
      enqueueFirst(following);
    }
    enqueueLast(UExceptionBlock.getAllTryBlockLinkedElements(cfe));
  }

  protected abstract IControlFlowElement fetchFromQueue();

  Set<IControlFlowElement> getReachedElements() {
    return _iteratedElementsMap.keySet();
  }
}
