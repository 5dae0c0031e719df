package com.ellelia.flowanalysis.common.precondition.trace.selector;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups elements by first match: each element joins the earliest group whose first element
 * matches it, otherwise it starts a new group, so group order follows first appearance.
 */
public abstract class BaseTraceElementSelector<T> implements ITraceElementSelector<T> {
  /**
   * Kept across calls: calling group again on the same instance adds to the groups from earlier
   * calls and returns the same list.
   */
  private List<TraceElementContainer<T>> _result;

  public BaseTraceElementSelector() {
    _result = new ArrayList<>();
  }

  /**
   * Checks if matches with the first element in group.
   * 
   * @param t
   *          trace element under processing
   * @param firstElement
   *          first element of the group
   * @return true if matches otherwise false
   */
  protected abstract boolean match(T t, T firstElement);

  /**
   * An empty input returns the current result list unchanged, which is empty for a fresh selector.
   */
  @Override
  public List<TraceElementContainer<T>> group(List<T> elements) {
    for (T element : elements) {
      TraceElementContainer<T> container = findContainer(element);
      if (container == null) {
        container = new TraceElementContainer<>(element);
        _result.add(container);
      } else {
        container.put(element);
      }
    }
    return _result;
  }

  /**
   * Returns null when no group matches; each element is compared only with group leaders, giving
   * quadratic cost in the worst case.
   */
  private TraceElementContainer<T> findContainer(T t) {
    TraceElementContainer<T> result = null;
    for (TraceElementContainer<T> container : _result) {
      if (match(t, container.getFirst())) {
        result = container;
        break;
      }
    }
    return result;
  }

}
