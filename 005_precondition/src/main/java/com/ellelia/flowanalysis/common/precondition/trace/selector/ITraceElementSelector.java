package com.ellelia.flowanalysis.common.precondition.trace.selector;

import java.util.List;

/**
 * Splits trace elements into groups of related elements; implementations decide which elements
 * count as related.
 */
public interface ITraceElementSelector<T> {

  /**
   * Groups elements
   * 
   * @param elements
   *          trace elements under processing
   * @return groupped separated elements
   */
  List<TraceElementContainer<T>> group(List<T> elements);

}
