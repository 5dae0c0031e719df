package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;

/**
 * Represents a block delimiting a variable visibility scope.
 */
public final class ScopeBlock extends TryBlock implements IScopeBlock {
  private static final long serialVersionUID = 1L;

  private VariableVisibilityScope _scope = null;

  /**
   * Constructor.
   * @param sourceRange Source code range of the block
   * @param containingBlock Encompassing code block
   * @param scope Scope which it represents
   */
  public ScopeBlock(IExceptionBlockSourceRangeProvider sourceRange, ChangeableBlock containingBlock,
                    VariableVisibilityScope scope) {
    super(sourceRange, containingBlock);
    this._scope = scope;
    // The base setter is called directly because this class overrides setFinallyBlock as a no-op;
    // calling the override here would leave the block with no finally.
    super.setFinallyBlock( new FinallyBlock( this, sourceRange, containingBlock ) );
  }

/*
 * IExceptionBlock implementation
 */
  @Override
  public void setFinallyBlock(IFinallyBlock finallyBlock) {
    // Finally block is set once in the constructor; later changes are ignored
  }

  @Override
  public void addException(ICatchBlock catchBlock) {
    // Scope blocks have no catch blocks; ignored
  }

/*
* IScopeBlock implementation
*/
  /** @see IScopeBlock#getScope **/
  public VariableVisibilityScope getScope() {
    return this._scope;
  }
}
