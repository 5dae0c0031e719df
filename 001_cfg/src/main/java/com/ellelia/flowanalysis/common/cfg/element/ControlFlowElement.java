package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.common.UArrays;

import java.util.ArrayList;
import java.util.List;

/**
 * CFG element that keeps a list of previous elements without duplicates and the changeable block
 * used while building.
 */
public abstract class ControlFlowElement extends AbstractControlFlowElement
{
  public final void addPreviousElement(final IControlFlowElement element)
  {
    // Keeps the previous list free of duplicates.
    if(!_previousElements.contains(element))
    {
      _previousElements.add(element);
    }
  }

  public final void removePreviousElement(final IControlFlowElement element)
  {
    this._previousElements.remove(element);
  }

  /**
   * Gets all the flow elements that can be executed before current element.
   * 
   * @return All the flow elements that can be executed immediately before
   *         current element.
   */
  @Override
  public IControlFlowElement[] getPreviousFlowElements()
  {
    return UControlFlowElement.toArray(_previousElements);
  }

  @Override
  public IExceptionBlock getContainingBlock()
  {
    return _containingBlock.getExceptionBlock();
  }

  /**
   * For internal use in building algorithms!!!
   */
  public final ChangeableBlock getChangeableBlock()
  {
    return _containingBlock;
  }

  public final void setChangeableBlock(final ChangeableBlock containingBlock)
  {
    this._containingBlock = containingBlock;
  }

  // changes flags
  public void setFlags(final long flags)
  {
    setFlagsImpl(flags);
  }

  // sets new previous flow elements
  @Override
  public void setPreviousFlowElements(final IControlFlowElement[] elements)
  {
    // Overwrites the list completely, and unlike addPreviousElement it does not remove duplicates
    // from the input.
    _previousElements = UArrays.toArrayList(elements);
  }

  // sets new flow element instead of old one; adds it if the old one is
  // missing and drops the old one if the new one is already present
  public final void replacePreviousElement(
      final IControlFlowElement oldElement, final IControlFlowElement newElement)
  {
    // Without this check a present element would be removed, since the new one would count as
    // already present.
    if(oldElement == newElement)
    {
      return;
    }

    final int index = _previousElements.indexOf(oldElement);

    if(index == -1)
    {
      if(!_previousElements.contains(newElement))
      {
        _previousElements.add(newElement);
      }
    }
    else if(!_previousElements.contains(newElement))
    {
      _previousElements.set(index, newElement);
    }
    else
    {
      _previousElements.remove(index);
    }
  }

  public abstract void replaceNextFlowElement(ControlFlowElement oldElement,
      ControlFlowElement newElement);

  // replaces all next flow elements by given ones
  public abstract void replaceNextFlowElements(
      IControlFlowElement[] nextFlowElements);

  @Override
  public int getId()
  {
    return _UNSUPPORTED;
  }

  /**
   * Empty on purpose, so nothing of the base state is written for these elements.
   */
  @Override
  public void processControlFlowElement(final ICfgProcessor writer)
  {
  }

  protected ControlFlowElement(final SourceLocation elementLocation,
      final ChangeableBlock containingBlock)
  {
    super(elementLocation);

    _containingBlock = containingBlock;
  }

  // flow elements that can be executed immediately before this one
  private List<IControlFlowElement> _previousElements = new ArrayList<>();
  // containing block for this flow element
  private ChangeableBlock _containingBlock = null;

  private static final int _UNSUPPORTED = -1;
  private static final long serialVersionUID = 1L;
}
