/*
 * Base for statements that end a control-flow path. They have no successors, so the next-element
 * query returns an empty array and both replace operations do nothing. Each serves as its own path
 * element and control-flow element.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;

public abstract class ControlFlowTerminalStatement extends ControlFlowElement
    implements IPathElement
{
  @Override
  public IControlFlowElement getCfgElement()
  {
    return this;
  }

  @Override
  public IControlFlowElement[] getPossibleNextFlowElements()
  {
    return UControlFlowElement.EMPTY;
  }

  /**
   * Graph-rewiring code can call both replace methods on any element; for a terminal statement
   * there is nothing to update.
   */
  @Override
  public final void replaceNextFlowElements(
      final IControlFlowElement[] nextFlowElements)
  {
    // we don't have next flow elements
  }

  @Override
  public final void replaceNextFlowElement(final ControlFlowElement oldElement,
      final ControlFlowElement newElement)
  {
    // terminal statements don't have next flow elements
  }

  protected ControlFlowTerminalStatement(final SourceLocation elementLocation,
      final ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);
  }

  private static final long serialVersionUID = 1L;

}
