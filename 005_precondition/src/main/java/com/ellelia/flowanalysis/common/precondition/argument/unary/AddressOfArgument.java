/*
 * Wraps a variable description argument in the address-of unary operator. Kind, presentation,
 * equality and containment come from UnaryOperatorArgument, which puts the operator text in front
 * of the operand with no parentheses.
 */
package com.ellelia.flowanalysis.common.precondition.argument.unary;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Represents the address of operator for {@link VariableDescriptionArgument}.
 */
public class AddressOfArgument extends UnaryOperatorArgument
{
  /**
   * Class constructor.
   */
  public AddressOfArgument(VariableDescriptionArgument argument_p)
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
    return UnaryOperator.ADDRESS;
  }

  @Override
  public AddressOfArgument createCloneObject(IdentityHashMap replacements_p) throws CloneNotSupportedException
  {
    // The operand is cloned through the replacement map that was passed in, so the whole cloning
    // pass shares one map.
    return new AddressOfArgument(
        UDeepCloning.getClone(replacements_p, _argument));
  }

  @Override
  public void accept(IArgumentVisitor visitor_p)
  {
    // Double dispatch: the visitor receives this node through its address-of method.
    visitor_p.visitAddressOfArgument(this);
  }

}
