/*
 * Sorts a mixed list of trace elements into three per-kind lists by double dispatch. The
 * constructor passes itself to each element's accept, and the visit method for that element's kind
 * appends it to the matching list. The getters then expose these lists as input for the grouping
 * selectors.
 */
package com.ellelia.flowanalysis.common.precondition.trace.visitor;

import com.ellelia.flowanalysis.common.precondition.trace.element.AllocationTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ITraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement;

import java.util.ArrayList;
import java.util.List;

public class TraceElementCollector implements ITraceElementVisitor {
  private List<ArrayIndexesTraceElement> _arrayAccesses;
  private List<MethodCallArgumentTraceElement> _methodCalls;
  private List<AllocationTraceElement> _allocationTraceElements;

  public TraceElementCollector(List<ITraceElement<?>> elements) {
    _arrayAccesses = new ArrayList<>();
    _methodCalls = new ArrayList<>();
    _allocationTraceElements = new ArrayList<>();
    // Input order is kept within each list, which matters because grouping makes the earliest
    // element of each group its representative.
    for (ITraceElement<?> element : elements) {
      element.accept(this);
    }
  }

  /**
   * Returns the collector's own list rather than a copy, so any changes a caller makes show up
   * here.
   */
  public List<ArrayIndexesTraceElement> getArrayAccesses() {
    return _arrayAccesses;
  }

  public List<MethodCallArgumentTraceElement> getMethodCalls() {
    return _methodCalls;
  }

  public List<AllocationTraceElement> getAllocationTraceElements() {
    return _allocationTraceElements;
  }

  @Override
  public void visitArrayIndexesTraceElement(ArrayIndexesTraceElement element) {
    _arrayAccesses.add(element);
  }

  @Override
  public void visitMethodCallTraceElement(MethodCallArgumentTraceElement argument) {
    _methodCalls.add(argument);
  }

  @Override
  public void visitAllocationTraceElement(AllocationTraceElement argument) {
    _allocationTraceElements.add(argument);
  }
}
