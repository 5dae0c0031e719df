/*
 * Groups allocation trace elements into containers by equal argument signature, reusing the base
 * selector's first-match grouping.
 */
package com.ellelia.flowanalysis.common.precondition.trace.selector;

import com.ellelia.flowanalysis.common.precondition.trace.element.AllocationTraceElement;

public class AllocationsTraceElementSelector extends BaseTraceElementSelector<AllocationTraceElement> {

  @Override
  protected boolean match(AllocationTraceElement first, AllocationTraceElement second) {
    String firstSignature = first.getArgument().getSignature();
    String secondSignature = second.getArgument().getSignature();
    // The comparison is exact and case-sensitive, so signatures that differ only in letter case
    // form separate groups.
    return firstSignature.equals(secondSignature);
  }

}
