package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;

/**
 * Swapper for presentations calculated while walking a path from its end back to its beginning.
 * A method call element is presented with a dumper that knows the call (so that temporaries passed
 * to a variadic parameter are dumped as the arguments they hold); the plain dumper is restored
 * right after the element.
 */
public class BackwardDumperSwapper implements IReferenceDumperSwapper {

  @Override
  public ReferenceDumper beforeElement(IFlowPathElementPointer pathElement, ReferenceDumper currentDumper) {
    // Unwrapping first means a call dumper never wraps another call dumper, even if afterElement
    // was not called for the previous element.
    ReferenceDumper plainDumper = unwrap(currentDumper);
    if (pathElement.getPathElement() instanceof MethodCallPathElement) {
      return new SimulationPresentationProvider.MethodCallReferenceDumper(plainDumper,
        (MethodCallPathElement)pathElement.getPathElement());
    }
    return plainDumper;
  }

  @Override
  public ReferenceDumper afterElement(IFlowPathElementPointer pathElement, ReferenceDumper currentDumper) {
    // Returns the plain dumper, whichever dumper was used for the element.
    return unwrap(currentDumper);
  }

  private static ReferenceDumper unwrap(ReferenceDumper dumper) {
    // Only one level is removed, and beforeElement never builds more than one.
    if (dumper instanceof SimulationPresentationProvider.MethodCallReferenceDumper) {
      return ((SimulationPresentationProvider.MethodCallReferenceDumper)dumper).getDecoratedDumper();
    }
    return dumper;
  }
}
