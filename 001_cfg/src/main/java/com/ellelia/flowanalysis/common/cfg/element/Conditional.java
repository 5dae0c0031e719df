/*
 * Base for branching elements driven by one control value. The values it reads are exactly those
 * of that value, and it throws no exception types. Replacing the control value after construction
 * also changes what getAccessedValues returns.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public abstract class Conditional extends ControlFlowElement
    implements IConditional
{

  @Override
  public final ISimpleExpression getControlValue()
  {
    return _controlValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues()
  {
    // Read from the current control value on each call, so the result follows setControlValue.
    return _controlValue.getValues();
  }

  @Override
  public IControlFlowElement getCfgElement()
  {
    throw new UnsupportedOperationException();
  }

  public void setControlValue(final ISimpleExpression newControlValue)
  {
    this._controlValue = newControlValue;
  }

  @Override
  public IModelGeneralType[] getThrownTypes()
  {
    return IModelGeneralType.EMPTY;
  }

  protected Conditional(final SourceLocation elementLocation,
      final ISimpleExpression controlValue,
      final ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);

    this._controlValue = controlValue;
  }

  private static final long serialVersionUID = 1L;

  private ISimpleExpression _controlValue = null;

}
