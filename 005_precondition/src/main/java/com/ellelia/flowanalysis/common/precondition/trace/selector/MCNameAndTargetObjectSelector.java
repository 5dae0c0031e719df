/*
 * Groups method call trace elements when both the call signature and the target object agree. The
 * signature is checked first as a string test, then the targets are compared, and two missing
 * targets count as equal.
 */
package com.ellelia.flowanalysis.common.precondition.trace.selector;

import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement;

public class MCNameAndTargetObjectSelector extends BaseTraceElementSelector<MethodCallArgumentTraceElement> {

  @Override
  protected boolean match(MethodCallArgumentTraceElement first, MethodCallArgumentTraceElement second) {
    MethodCallArgument firstArg = first.getArgument();
    MethodCallArgument secondArg = second.getArgument();
    // compare signatures and target objects
    String firstSig = firstArg.getSignature();
    String secondSig = secondArg.getSignature();
    if (!firstSig.equals(secondSig)) {
      return false;
    }
    // check target
    TypedArgument firstParent = firstArg.getParent();
    TypedArgument secondParent = secondArg.getParent();
    // no target on either side
    if (firstParent == null && secondParent == null) {
      return true;
    }
    if (firstParent != null && secondParent != null) {
      return firstParent.equals(secondParent);
    }
    // Only one side has a target. A call without a target never groups with one that has a target,
    // even when the signatures are equal.
    return false;
  }

}
