/*
 * Groups method call trace elements by signature string alone, for runs where target objects are
 * not considered.
 */
package com.ellelia.flowanalysis.common.precondition.trace.selector;

import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement;

public class MCNameSelector extends BaseTraceElementSelector<MethodCallArgumentTraceElement> {

  @Override
  protected boolean match(MethodCallArgumentTraceElement first, MethodCallArgumentTraceElement second) {
    MethodCallArgument firstArg = first.getArgument();
    MethodCallArgument secondArg = second.getArgument();
    // Receivers are ignored, so the same signature called on different objects lands in one group.
    return firstArg.getSignature().equals(secondArg.getSignature());

  }

}
