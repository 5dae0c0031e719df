/*
 * Catch handler tied to a try block: it records the caught types, the scope of the catch parameter
 * and whether it catches everything. The try block, source range and enclosing block are passed to
 * TrySubordinateBlock. The fields here are fixed once constructed.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public final class CatchBlock extends TrySubordinateBlock implements ICatchBlock
{
  @Override
  public IModelGeneralType[] getCaughtTypes()
  {
    // Returns the stored array, not a copy, so callers must not modify it.
    return _aCaughtTypes;
  }

  public CatchBlockParameterScope getParameterScope()
  {
    return _parameterScope;
  }

  @Override
  public boolean isCatchAll()
  {
    // Comes straight from the constructor flag and is independent of the caught types array.
    return _bCatchAll;
  }

  public CatchBlock(final IModelGeneralType[] aCaughtTypes,
      final CatchBlockParameterScope parameterScope,
      final ITryBlock tryBlock,
      final IExceptionBlockSourceRangeProvider sourceRange,
      final ChangeableBlock containingBlock, final boolean bCatchAll)
  {
    super(tryBlock, sourceRange, containingBlock);

    this._aCaughtTypes = aCaughtTypes;
    this._parameterScope = parameterScope;
    this._bCatchAll = bCatchAll;
  }

  private static final long serialVersionUID = 1L;

  private final IModelGeneralType[] _aCaughtTypes;
  private final CatchBlockParameterScope _parameterScope;

  /**
   * True if this is a catch-all block.
   */
  private final boolean _bCatchAll;
}
