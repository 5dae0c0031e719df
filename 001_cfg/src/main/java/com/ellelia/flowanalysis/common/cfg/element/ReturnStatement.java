package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents a 'return' instruction.
 */
public class ReturnStatement extends ControlFlowTerminalStatement implements IReturnStatement {
  private static final long serialVersionUID = 1L;

  /**
   * A null value stands for a return with no value, such as in a void method.
   */
  private ISimpleExpression _returnedValue = null;

  /**
   * Constructor.
   * @param elementLocation Location of element in the source code
   * @param returnedValue Returned value
   * @param containingBlock Encompassing code block
   */
  public ReturnStatement(SourceLocation elementLocation, ISimpleExpression returnedValue,
                         ChangeableBlock containingBlock) {
    super(elementLocation, containingBlock);
    this._returnedValue = returnedValue;
  }

/*
* Element
*/
  public void accept(ICfgElementVisitor visitor) {
    visitor.visit(this);
  }

  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

/*
 * Property implementation/overrides
 */
  public final ISimpleExpression getReturnedValue() {
    return this._returnedValue;
  }

/*
 * IAccessing implementation
 */
  public final ISimpleExpression[] getAccessedValues() {
    // This returns the values the returned expression accesses, not the expression itself; a
    // missing value yields an empty array, never null.
    return (this._returnedValue == null) ? USimpleExpression.EMPTY : this._returnedValue.getValues();
  }

  /**
   * Returned value setter.
   * @param returnedValue Value to be returned
   */
  public final void setReturnedValue(ISimpleExpression returnedValue) {
    this._returnedValue = returnedValue;
  }

  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
