/*
 * Models an assertion: a control value that is checked, plus further values the assertion reads.
 * The constructor flattens both into one accessed-values array, which is fixed after construction.
 * An assertion reports no thrown types.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.List;

public final class Assert extends SimpleFlowElement implements IAssert
{
  // IMPLEMENTATION OF IAssert
  @Override
  public final ISimpleExpression getControlValue()
  {
    return _controlValue;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues()
  {
    return _accessedValues;
  }

  @Override
  public final IControlFlowElement getCfgElement()
  {
    throw new UnsupportedOperationException();
  }
  // END IMPLEMENTATION OF IAssert

  @Override
  public void accept(final ICfgElementVisitor visitor)
  {
    visitor.visit(this);
  }

  @Override
  public void accept(final IPathElementVisitor visitor)
  {
    visitor.visit(this);
  }

  @Override
  public IModelGeneralType[] getThrownTypes()
  {
    return IModelGeneralType.EMPTY;
  }

  public Assert(final SourceLocation elementLocation,
      final ISimpleExpression controlValue,
      final ChangeableBlock containingBlock,
      final List<ISimpleExpression> additionalValues)
  {
    super(elementLocation, containingBlock);

    this._controlValue = controlValue;
    // values of the control value followed by the additional values
    _accessedValues = new ISimpleExpression[_controlValue.getValues().length
        + additionalValues.size()];

    // i carries over into the second loop; with a control value of 2 values and 3 additional
    // values, slots 0 and 1 get the control value's values and slots 2 to 4 get the additional
    // ones, in list order.
    int i = 0;
    for(; i < _controlValue.getValues().length; i++)
    {
      _accessedValues[i] = _controlValue.getValues()[i];
    }

    for(final ISimpleExpression expr : additionalValues)
    {
      _accessedValues[i++] = expr;
    }
  }

  private static final long serialVersionUID = 1L;

  private ISimpleExpression _controlValue = null;
  /**
   * Sized and filled once in the constructor, so later changes to the control value or to the
   * passed list are not reflected here.
   */
  private final ISimpleExpression[] _accessedValues;
}
