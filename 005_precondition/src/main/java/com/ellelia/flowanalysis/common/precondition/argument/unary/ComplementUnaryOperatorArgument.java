/*
 * Wraps a variable description argument in the bitwise complement operator. It differs from the
 * other unary wrappers only in adding parentheses around a complex operand.
 */
package com.ellelia.flowanalysis.common.precondition.argument.unary;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.precondition.argument.ComplexArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Represents the bitwise complement operator for {@link VariableDescriptionArgument}.
 */
public class ComplementUnaryOperatorArgument extends UnaryOperatorArgument
{
  /**
   * Class constructor.
   */
  public ComplementUnaryOperatorArgument(VariableDescriptionArgument argument_p)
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
    return UnaryOperator.COMPLEMENT;
  }

  @Override
  protected boolean shouldUseParens()
  {
    // Parentheses are added only when the operand is a ComplexArgument. In that case
    // UnaryOperatorArgument renders the operator text, then "(", the inner text and ")"; a simple
    // operand follows the operator directly.
    return _argument instanceof ComplexArgument;
  }

  @Override
  public ComplementUnaryOperatorArgument createCloneObject(IdentityHashMap replacements_p) throws CloneNotSupportedException
  {
    // Cloning keeps the operator and clones only the operand, using the shared replacement map.
    return new ComplementUnaryOperatorArgument(
        UDeepCloning.getClone(replacements_p, _argument));
  }

  @Override
  public void accept(IArgumentVisitor visitor_p)
  {
    visitor_p.visitComplementUnaryOperatorArgument(this);
  }

}
