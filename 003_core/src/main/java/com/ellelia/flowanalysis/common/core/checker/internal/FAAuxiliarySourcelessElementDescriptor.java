/*
 * Describes a path element that has no source text of its own, carrying a fixed description
 * instead of one derived from a source location. Its type always has kind 'N' and no throwing
 * method or thrown types, so only the importance flag varies.
 */
package com.ellelia.flowanalysis.common.core.checker.internal;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

public class FAAuxiliarySourcelessElementDescriptor extends FAViolationElementDescriptor {

  private static final long serialVersionUID = 6805193547033547718L;

  private final String _sDescription;

  public FAAuxiliarySourcelessElementDescriptor(final String sDescription, final boolean bImportant) {
    this(sDescription, bImportant, null, null);
  }

  public FAAuxiliarySourcelessElementDescriptor(final String sDescription, final boolean bImportant,
      IControlFlowElement firstElement, IControlFlowElement lastElement) {

    super(new FAElementDescriptorType(bImportant, null, null, 'N'), firstElement,
        lastElement, null);
    _sDescription = sDescription;
  }

  @Override
  public String getElementDescription() {

    return _sDescription;
  }

  /**
   * Shared placeholder element shown as "..."; it spans no control flow elements, so it has no
   * source location and its presentation is just the text.
   */
  public static final FAViolationElementDescriptor ELLIPSIS = new FAAuxiliarySourcelessElementDescriptor("...", false);

}
