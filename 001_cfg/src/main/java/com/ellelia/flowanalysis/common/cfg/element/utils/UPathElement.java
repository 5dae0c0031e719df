/*
 * Static helpers for path elements in a control flow path. They check thrown types, find an
 * element's scope, compare elements, and turn a MethodExit into its MethodEntering or back while
 * keeping the penalty. They also test types, flags and whether a call can be analysed, and wrap a
 * plain CFG element as a path element. The class keeps no state except one static performance
 * meter, which isAnalysable starts and stops around each call.
 */
package com.ellelia.flowanalysis.common.cfg.element.utils;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Utilities and definitions associated with path elements.
 */
public final class UPathElement {

  private UPathElement() { }

  /**
   * An empty thrown-types array gives false, so one declared type is enough for true.
   */
  public static boolean isThrowingException(final IPathElement element) {
    return element.getThrownTypes().length > 0;
  }

  /**
   * @param element CFG element.
   * @return Scope of element. May be method or global scope.
   */
  public static VariableVisibilityScope getElementScope(final IPathElement element) {
    return UControlFlowElement.getElementScope(element.getCfgElement());
  }


  /**
   * The runtime classes must match before the CFG elements are compared, so elements of different
   * classes never count as equal, even over the same CFG element.
   */
  public static boolean compareGraphElements(final IPathElement one, final IPathElement other) {
    return one.getClass().equals(other.getClass()) &&
        one.getCfgElement().equals(other.getCfgElement());
  }

  /**
   * Builds a new counterpart for the same call and target method and copies the penalty, so the
   * pair keeps the same cost.
   */
  public static MethodEntering getMethodEntering(final MethodExit methodExit) {
    final MethodEntering methodEntering = new MethodEntering(methodExit.getMethodCall(), methodExit.getTargetMethod());
    methodEntering.setPenalty(methodExit.getPenalty());
    return methodEntering;
  }

  public static MethodExit getMethodExit(final MethodEntering methodEntering) {
    final MethodExit methodExit = new MethodExit(methodEntering.getMethodCall(), methodEntering.getTargetMethod());
    methodExit.setPenalty(methodEntering.getPenalty());
    return methodExit;
  }

  /**
   * True only for array, pointer or primitive types that are neither by-ref nor a reference, so a
   * pointer passed by ref gives false.
   */
  public static boolean isUnmodifiable(final IModelGeneralType type) {
    return (type.isArray() || type.isPointer() || type.isPrimitive())
        && !type.isByRef() && !type.isReference();
  }


  public static boolean isAnalysable(final MethodCallPathElement mCall,
                                     final IMethodInfoProvider mInfoProvider) {
    // Timing starts here, and the finally block stops it on every exit, including the early false
    // return and any exception from the provider.
    _IS_ANALYSABLE_PROFILER.start();
    try {
      final IModelMethod target = mCall.getTargetMethod();
      // With no resolved target, the provider is never asked and the call counts as not
      // analysable.
      if (target == null) {
        return false;
      }
      // Exactly one CFG identifier is needed, so zero or several give false.
      return mInfoProvider.getMethodInfo(target).getCfgIdentifiers().length == 1;
    } finally {
      _IS_ANALYSABLE_PROFILER.stop();
    }
  }

  public static String elementToString(final IPathElement element) {
    return "[element: " + element.toString() + ']'; //$NON-NLS-1$
  }

  public static boolean isDeclaration(final IPathElement element) {
    // Same test as UCfeFlags.testFlag, applied to the element's underlying CFG element.
    return (element.getCfgElement().getFlags() & UCfeFlags.DECLARATION) == UCfeFlags.DECLARATION;
  }

  public static IPathElement getElement(final IControlFlowElement cfe) {
    // Method calls are not path elements themselves, so each one is wrapped in a new
    // MethodEntering; any other element must already implement IPathElement, or the cast throws
    // ClassCastException.
    if (cfe instanceof IMethodCall) {
      final IMethodCall mc = (IMethodCall) cfe;
      return new MethodEntering(mc, mc.getTargetMethod());
    }
    return (IPathElement) cfe;
  }

  /**
   * One meter is shared by all calls to isAnalysable and is set up at class initialisation, before
   * any call can use it.
   */
  private final static PerformanceMeter _IS_ANALYSABLE_PROFILER =
      UProfiler.getMeter("UPathFlowElement.isAnalysable"); //$NON-NLS-1$
}
