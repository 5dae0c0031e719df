/*
 * Holds one group of trace elements and keeps the element that created the group as the
 * representative used for later matching.
 */
package com.ellelia.flowanalysis.common.precondition.trace.selector;

import java.util.ArrayList;
import java.util.List;

public class TraceElementContainer<T> {

  private List<T> _elements;
  private final T _first;

  public TraceElementContainer(T first) {
    this._elements = new ArrayList<>();
    this._first = first;
    // The representative is also stored as the list's first entry, so getElements includes it.
    this._elements.add(first);
  }

  public T getFirst() {
    return this._first;
  }

  public List<T> getElements() {
    return this._elements;
  }

  public void put(T element) {
    this._elements.add(element);
  }
}
