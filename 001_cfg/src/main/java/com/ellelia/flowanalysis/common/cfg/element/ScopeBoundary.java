package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents a begin/end of variable visibility scope passed on program flow.
 */
public abstract class ScopeBoundary extends SimpleFlowElement implements IScopeBoundary {
  private static final long serialVersionUID = 1L;

  /**
   * The scope is fixed at construction; there is no setter for it.
   */
  private VariableVisibilityScope _scope = null;

  /**
   * Constructor.
   * @param elementLocation Location of element in the source code
   * @param containingBlock Encompassing code block
   * @param scope Scope represented by given boundary element
   */
  protected ScopeBoundary(SourceLocation elementLocation, ChangeableBlock containingBlock,
                          VariableVisibilityScope scope) {
    super(elementLocation, containingBlock);
    this._scope = scope;
  }

/*
 * IScopeBoundary implementation
 */
  /** @see com.ellelia.flowanalysis.common.cfg.element.IScopeBoundary#getScope() **/
  public VariableVisibilityScope getScope() {
    return this._scope;
  }

/*
 * IExpression
 */
  public final IControlFlowElement getCfgElement() {
    throw new UnsupportedOperationException();
  }

  /**
   * Scope boundaries never throw.
   */
  public IModelGeneralType[] getThrownTypes() {
      return IModelGeneralType.EMPTY;
  }
}
