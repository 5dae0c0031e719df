/*
 * Wraps a variable description argument in the unary minus operator. All rendering, equality and
 * containment come from UnaryOperatorArgument. Parentheses are never requested here, so the
 * operator text is simply placed in front of the operand's text.
 */
package com.ellelia.flowanalysis.common.precondition.argument.unary;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Represents the minus unary operator for {@link VariableDescriptionArgument}.
 */
public class MinusUnaryOperatorArgument extends UnaryOperatorArgument
{
  /**
   * Class constructor.
   */
  public MinusUnaryOperatorArgument(VariableDescriptionArgument argument_p)
  {
    super(argument_p);
  }

  /**
   * Gets the unary operator the argument represents.
   *
   * @return Unary operator the argument represents.
   */
  @Override
  protected UnaryOperator getUnaryOperator()
  {
    return UnaryOperator.MINUS;
  }

  @Override
  public MinusUnaryOperatorArgument createCloneObject(IdentityHashMap replacements_p) throws CloneNotSupportedException
  {
    // A new wrapper is built around a clone of the operand, taken from the replacement map shared
    // by the cloning pass.
    return new MinusUnaryOperatorArgument(
        UDeepCloning.getClone(replacements_p, _argument));
  }

  @Override
  public void accept(IArgumentVisitor visitor_p)
  {
    // Dispatches to the visitor's minus-specific method.
    visitor_p.visitMinusUnaryOperatorArgument(this);
  }

}
