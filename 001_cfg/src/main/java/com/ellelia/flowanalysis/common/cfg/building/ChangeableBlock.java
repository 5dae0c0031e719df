/*
 * Holds a replaceable reference to an exception block plus a link to the enclosing holder, so many
 * graph elements can share one holder and all see a change made once. Lookups fall back through
 * the chain of containing holders when this holder's own block is cleared.
 */
package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.element.ExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;

import java.io.Serializable;

/** 
 * Because Java does not support pointers we have to use this container because the whole graph has to
 * point to one ExceptionBlock. 
 */
public final class ChangeableBlock implements Serializable
{
  private static final long serialVersionUID = 1;
  private IExceptionBlock _exceptionBlock = null;
  private ChangeableBlock _containingBlock = null;

  public ChangeableBlock(IExceptionBlock exceptionBlock, ChangeableBlock containingBlock)
  {
    _exceptionBlock = exceptionBlock;
    _containingBlock = containingBlock;
  }
  
  public void removeExceptionBlock()
  {
    // After clearing, getExceptionBlock reports the nearest enclosing holder's block instead.
    _exceptionBlock = null;
  }
  
  @SuppressWarnings("null")
  public IExceptionBlock getExceptionBlock()
  {
    IExceptionBlock resultBlock = _exceptionBlock;
    // Recurses up the containing chain; null results only when no holder up to the top has a
    // block.
    if (resultBlock == null && _containingBlock != null)
    {
      resultBlock = _containingBlock.getExceptionBlock();
    }
    return resultBlock;
  }
  
  public ChangeableBlock getContainingBlock()
  {
    return _containingBlock;
  }

  public void setContainingBlock(ChangeableBlock containingBlock)
  {
    _containingBlock = containingBlock;
    // Keeps the block's own containing link in step with this holder, only for the concrete
    // ExceptionBlock class.
    if (_exceptionBlock instanceof ExceptionBlock)
    {
      ((ExceptionBlock)_exceptionBlock).setContainingBlock(containingBlock);
    }
  }
}
