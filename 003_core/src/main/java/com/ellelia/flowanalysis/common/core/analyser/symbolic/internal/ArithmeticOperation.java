package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;

/**
 * Base class for {@linkplain IRegionOperation region operations} that are caused by an arithmetic
 * operator, e.g. in an expression <code>x + &lt;2&gt;</code>.
 * 
 * 
 */
public abstract class ArithmeticOperation implements IRegionOperation {

  /**
   * The operator that caused this operation. Never <code>null</code>.
   * 
   */
  private final Operator _operator;

  /**
   * Create an arithmetic operation
   * 
   * @param operator
   *          The operator to create the arithmetic operation. Must not be <code>null</code>.
   */
  protected ArithmeticOperation(final Operator operator) {
    // Stored without a null check, so the non-null rule rests on callers.
    _operator = operator;
  }

  /**
   * Get the operator that caused this operation
   * 
   * @return operator that caused this operation
   */
  public Operator getOperator() {
    // Subclasses reach the operator only through this accessor.
    return _operator;
  }

}
