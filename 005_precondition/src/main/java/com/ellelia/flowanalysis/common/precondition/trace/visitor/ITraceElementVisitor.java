package com.ellelia.flowanalysis.common.precondition.trace.visitor;

import com.ellelia.flowanalysis.common.precondition.trace.element.AllocationTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement;

/**
 * One callback per trace element kind; adding a kind means adding a method here and in every
 * implementation.
 */
public interface ITraceElementVisitor {

  /**
   * Visitor for
   * {@link com.ellelia.flowanalysis.common.precondition.trace.element.ArrayIndexesTraceElement}.
   * 
   * @param element
   *          element under processing
   */
  void visitArrayIndexesTraceElement(ArrayIndexesTraceElement element);

  /**
   * Visitor for
   * {@link com.ellelia.flowanalysis.common.precondition.trace.element.MethodCallArgumentTraceElement}.
   * 
   * @param element
   *          element under processing
   */
  void visitMethodCallTraceElement(MethodCallArgumentTraceElement element);
  
  /**
   * Visitor for
   * {@link com.ellelia.flowanalysis.common.precondition.trace.element.AllocationTraceElement}.
   * 
   * @param element
   *          element under processing
   */
  void visitAllocationTraceElement(AllocationTraceElement element);
}
