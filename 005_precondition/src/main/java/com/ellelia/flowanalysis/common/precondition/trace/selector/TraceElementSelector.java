package com.ellelia.flowanalysis.common.precondition.trace.selector;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.trace.element.AllocationTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement;

import java.util.List;

/**
 * Entry points that build a fresh selector per call, so groups from different calls never mix.
 */
public class TraceElementSelector {

  /**
   * 
   * @param elements
   *          list of {@link MethodCallArgumentTraceElement}, under processing
   * @return selected list of {@link MethodCallArgumentTraceElement}
   */
  public static List<TraceElementContainer<MethodCallArgumentTraceElement>> groupMethodCallTraceElements(
      List<MethodCallArgumentTraceElement> elements) {
    // The choice is read from global properties on every call, so a change to the setting applies
    // to the next grouping.
    ITraceElementSelector<MethodCallArgumentTraceElement> selector = provideSelector();
    return selector.group(elements);
  }

  /**
   * 
   * @param elements
   *          list of {@link ArrayIndexesTraceElement}, under processing
   * @return selected list of {@link ArrayIndexesTraceElement}
   */
  public static List<TraceElementContainer<ArrayIndexesTraceElement>> groupArrayIndexesTraceElement(
      List<ArrayIndexesTraceElement> elements) {
    ITraceElementSelector<ArrayIndexesTraceElement> selector =
        new ArrayIndexesTraceElementSelector();
    return selector.group(elements);
  }

  /**
   * 
   * @param elements
   *          list of {@link AllocationTraceElement}, under processing
   * @return selected list of {@link AllocationTraceElement}
   */
  public static List<TraceElementContainer<AllocationTraceElement>> groupAllocationTraceElement(
      List<AllocationTraceElement> elements) {
    ITraceElementSelector<AllocationTraceElement> selector =
        new AllocationsTraceElementSelector();
    return selector.group(elements);
  }

  /**
   * Provides selector based on {@link FAGlobalProperties#shouldUTAMethodCounterConsiderTargetObject()}.
   * 
   * @return instance of {@link ITraceElementSelector}.
   */
  private static ITraceElementSelector<MethodCallArgumentTraceElement> provideSelector() {
    if (FAGlobalProperties.INSTANCE.shouldUTAMethodCounterConsiderTargetObject()) {
      return new MCNameAndTargetObjectSelector();
    } else {
      return new MCNameSelector();
    }
  }
}
