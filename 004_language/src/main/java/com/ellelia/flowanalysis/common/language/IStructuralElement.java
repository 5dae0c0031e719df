package com.ellelia.flowanalysis.common.language;

/**
 * Common interface for structural model elements.
 */
public interface IStructuralElement {

  /** @return Parent model element of this element, or null if this element is parentless. */
  public IModelElement getParent();
}
