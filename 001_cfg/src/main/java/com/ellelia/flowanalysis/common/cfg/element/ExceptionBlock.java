/*
 * Sub-graph for an exception-handling region that filters its terminals: throw statements are
 * refused, and any other terminal goes to the SubCfg rule. It also keeps the provider of its
 * source range and the enclosing block it belongs to.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.SubCfg;
import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;

import java.util.Collection;

/**
 * {@linkplain IExceptionBlock} implementation.
 * 
 */
public abstract class ExceptionBlock extends SubCfg implements IExceptionBlock
{
  /**
   * Returns false for a throw statement without calling the superclass, so the throw is never
   * recorded as a terminal of this block.
   */
  @Override
  public boolean addTerminal(final IPossibleTerminal possibleTerminal)
  {
    if(possibleTerminal instanceof ThrowStatement)
    {
      // throw statements are not added as terminals
      return false;
    }
    return super.addTerminal(possibleTerminal);
  }

  @Override
  public boolean addTerminals(final Collection<IPossibleTerminal> terminals)
  {
    // Each terminal goes through addTerminal so the throw filter applies, and |= does not
    // short-circuit, so every terminal is offered; a throw followed by one accepted terminal gives
    // true.
    boolean result = false;
    for(final IPossibleTerminal terminal : terminals)
    {
      result |= addTerminal(terminal);
    }
    return result;
  }

  @Override
  public IExceptionBlock getContainingBlock()
  {
    // Reports the exception block of the enclosing block, not the changeable block itself.
    return _containingBlock.getExceptionBlock();
  }

  protected ExceptionBlock(
      final IExceptionBlockSourceRangeProvider sourceRangeProvider,
      final ChangeableBlock containingBlock)
  {
    _sourceRangeProvider = sourceRangeProvider;
    _containingBlock = containingBlock;
  }

  private static final long serialVersionUID = 1L;

  public final void setContainingBlock(final ChangeableBlock containingBlock)
  {
    this._containingBlock = containingBlock;
  }

  public final IExceptionBlockSourceRangeProvider getSourceRangeProvider()
  {
    return _sourceRangeProvider;
  }

  public void setSourceRangeProvider(
      final IExceptionBlockSourceRangeProvider sourceRangeProvider)
  {
    this._sourceRangeProvider = sourceRangeProvider;
  }

  /**
   * transient, so after Java deserialization this is null until setSourceRangeProvider is called.
   */
  private transient IExceptionBlockSourceRangeProvider _sourceRangeProvider;

  // containing block
  private ChangeableBlock _containingBlock = null;

}
