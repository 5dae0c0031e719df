/*
 * Base for precondition arguments that apply one unary operator to a single inner variable
 * description argument. Subclasses supply the operator and may ask for parentheses. The kind and
 * presentation strings are built by putting the operator text in front of the inner argument's
 * kind or presentation. Correctness, containment, description type and collected variable
 * descriptions are all delegated to the inner argument, and equality combines the inner argument
 * with the operator.
 */
package com.ellelia.flowanalysis.common.precondition.argument.unary;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;

import java.util.Objects;
import java.util.Set;

/**
 * Abstract base class for unary operators for {@link VariableDescriptionArgument}.
 */
public abstract class UnaryOperatorArgument extends VariableDescriptionArgument
{
  /**
   * The operand can be replaced through setArgument, which also changes what hashCode and equals
   * return.
   */
  protected VariableDescriptionArgument _argument;

  /**
   * Gets the unary operator the argument represents.
   *
   * @return Unary operator the argument represents.
   */
  protected abstract UnaryOperator getUnaryOperator();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKind()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getUnaryOperator().toString());
    sb.append(_argument.getKind());
    if (shouldUseParens())
    {
      // With an operator text of length n, "(" is inserted at index n, so the operator text
      // followed by K becomes the operator text, then "(", K and ")".
      int unaryPresentationLength = getUnaryOperator().toString().length();
      sb.insert(unaryPresentationLength, "(");
      sb.append(")");
    }

    return sb.toString();
  }

  /**
   * Class constructor.
   */
  public UnaryOperatorArgument(VariableDescriptionArgument argument_p)
  {
    _argument = argument_p;
  }

  /**
   * Gets the underlying argument.
   *
   * @return The underlying argument.
   */
  public VariableDescriptionArgument getArgument()
  {
    return _argument;
  }

  /**
   * Sets the underlying argument.
   *
   * @param argument_p The argument to set.
   */
  public void setArgument(VariableDescriptionArgument argument_p)
  {
    _argument = argument_p;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPresentation()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getUnaryOperator().toString());
    sb.append(_argument.getPresentation());
    if (shouldUseParens())
    {
      int unaryPresentationLength = getUnaryOperator().toString().length();
      sb.insert(unaryPresentationLength, "(");
      sb.append(")");
    }

    return sb.toString();
  }

  @Override
  public String getName()
  {
    // The name is the same string as the presentation, so it includes the operator and any
    // parentheses.
    return getPresentation();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCorrect()
  {
    return _argument.isCorrect();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean contains(Argument argument_p, boolean bConsiderParameters_p)
  {
    // Only the operand is checked, first by equality and then recursively; this wrapper itself is
    // not compared with argument_p.
    return _argument.equals(argument_p) || _argument.contains(argument_p, bConsiderParameters_p);
  }

  @Override
  public boolean contains(ILValue value_p)
  {
    return _argument.contains(value_p);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVariableDescriptionType()
  {
    return _argument.getVariableDescriptionType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments()
  {
    return _argument.collectVarDescArguments();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(_argument, this.getUnaryOperator());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj_p)
  {
    if (!(obj_p instanceof UnaryOperatorArgument))
    {
      return false;
    }
    UnaryOperatorArgument other = (UnaryOperatorArgument)obj_p;

    // Two wrappers are equal when their operands are equal and getUnaryOperator returns equal
    // values, which matches the fields hashCode combines.
    return other._argument.equals(_argument) && Objects.equals(other.getUnaryOperator(), getUnaryOperator());
  }

  protected boolean shouldUseParens()
  {
    return false;
  }

}
