/*
 * Region operation for arithmetic whose second operand is a fixed constant. The superclass keeps
 * the operator, and accept sends visitors to their overload for this class.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;

/**
 * Arithmetic operation with known operand constant
 */
public class KnownSecondOperandArithmeticOperation extends ArithmeticOperation {

  /**
   * This is set once in the constructor and never checked, so a null constant is stored as given.
   */
  private final Constant _secondOperand;

  public KnownSecondOperandArithmeticOperation( Operator operator, Constant secondOperand ) {
    super( operator );
    _secondOperand = secondOperand;
  }

  @Override
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }

  public Constant getSecondOperand() {
    return _secondOperand;
  }

}
