package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;

/**
 * Chooses the reference dumper used while the presentation of one path element is calculated.
 */
public interface IReferenceDumperSwapper {

  /**
   * @return the dumper to use for the element, given the one used so far
   */
  ReferenceDumper beforeElement(IFlowPathElementPointer pathElement, ReferenceDumper currentDumper);

  /**
   * @return the dumper to use after the element, given the one used for it
   */
  ReferenceDumper afterElement(IFlowPathElementPointer pathElement, ReferenceDumper currentDumper);
}
