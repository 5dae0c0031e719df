/*
 * Groups array index trace elements by the array they access. It compares the parent variable
 * description of each element's array access argument with that of a group's first element.
 */
package com.ellelia.flowanalysis.common.precondition.trace.selector;

import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.trace.element.ArrayIndexesTraceElement;

public class ArrayIndexesTraceElementSelector extends BaseTraceElementSelector<ArrayIndexesTraceElement> {

  @Override
  protected boolean match(ArrayIndexesTraceElement first, ArrayIndexesTraceElement second) {
    ArrayElementAccessArgumentNew firstArrayAccess = first.getArgument();
    ArrayElementAccessArgumentNew secondArrayAccess = second.getArgument();
    
    VariableDescriptionArgument firstArray = firstArrayAccess.getParent();
    VariableDescriptionArgument secondArray = secondArrayAccess.getParent();
    
    // Only the array is compared, never the index, so two accesses to the same array with
    // different indexes share a group.
    return firstArray.equals(secondArray);
  }

}
