/*
 * Base for definition elements: it keeps the expression whose value is assigned and turns the
 * declaration and default-definition choices into flag bits at construction. Both the defining
 * values and the accessed values come from that expression, and a definition reports no thrown
 * types.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public abstract class AbstractDefinition extends SimpleFlowElement
    implements IDefinition, IPathElement
{
  @Override
  public final IModelGeneralType[] getThrownTypes()
  {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public IExpression getDefiningExpression()
  {
    return _definingExpression;
  }

  @Override
  public ISimpleExpression[] getDefiningValues()
  {
    // Returns the same values as getAccessedValues; both read the current defining expression, so
    // setDefiningExpression changes both results.
    return _definingExpression.getValues();
  }

  @Override
  public final ISimpleExpression[] getAccessedValues()
  {
    return _definingExpression.getValues();
  }

  public void setDefiningExpression(final IExpression expression)
  {
    this._definingExpression = expression;
  }

  @Override
  public IControlFlowElement getCfgElement()
  {
    // A definition serves as its own path element and its own control-flow element.
    return this;
  }

  protected AbstractDefinition(final SourceLocation elementLocation,
      final IExpression expression, final boolean bIsDeclaration,
      final boolean bIsDefaultDefinition,
      final ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);

    _definingExpression = expression;

    // Starts from the flags already set by the superclass constructors and ORs in the requested
    // bits; with both booleans true, DECLARATION and DEFAULT_DEFINITION are both added to them.
    long flags = getFlags();
    if(bIsDeclaration)
    {
      // declaration flag
      flags |= UCfeFlags.DECLARATION;
    }

    if(bIsDefaultDefinition)
    {
      // default definition flag
      flags |= UCfeFlags.DEFAULT_DEFINITION;
    }

    setFlags(flags);
  }

  private static final long serialVersionUID = 1L;

  private IExpression _definingExpression;
}
