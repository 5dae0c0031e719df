/*
 * Arithmetic operation whose second operand is unknown, carrying the references through which that
 * operand's region can be found and sending visitors to the overload for this exact type.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;

public class UnknownSecondOperandArithmeticOperation extends ArithmeticOperation {

  public UnknownSecondOperandArithmeticOperation(Operator operator,
      References referencesToSecondOperand) {
    super(operator);
    _referencesToSecondOperand = referencesToSecondOperand;
  }

  public References getReferencesToSecondOperand() {
    return _referencesToSecondOperand;
  }

  @Override
  public void accept(IRegionOperationVisitor visitor) {
    visitor.visit(this);
  }

  private final References _referencesToSecondOperand;
}
