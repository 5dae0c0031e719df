/*
 * A definition that assigns its expression to exactly one left value; the declaration and
 * default-definition marks are handled by AbstractDefinition.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

public class Definition extends AbstractDefinition implements ISimpleAssignment
{

  @Override
  public void accept(final ICfgElementVisitor visitor)
  {
    visitor.visit(this);
  }

  @Override
  public ILValue getDefinedVariable()
  {
    return _definedVariable;
  }

  /**
   * Builds a new one-element array on each call, so a caller can change it without affecting this
   * element.
   */
  @Override
  public ILValue[] getDefinedVariables()
  {
    // given variable is defined
    return new ILValue[]
    { _definedVariable };
  }

  @Override
  public void accept(final IPathElementVisitor visitor)
  {
    visitor.visit(this);
  }

  public Definition(final SourceLocation elementLocation,
      final ILValue leftValue, final IExpression expression,
      final boolean bIsDeclaration, final boolean bIsDefaultDefinition,
      final ChangeableBlock containingBlock)
  {
    super(elementLocation, expression, bIsDeclaration, bIsDefaultDefinition,
        containingBlock);

    _definedVariable = leftValue;
  }

  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction, and the single value behind both getDefinedVariable and
   * getDefinedVariables.
   */
  private final ILValue _definedVariable;
}
