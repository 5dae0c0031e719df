package com.ellelia.flowanalysis.common.cfg.expression.simple;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;

/**
 * Base class of the simple expressions (values, l-values and other single-operand expressions).
 * A simple expression is its own only simple part.
 */
public abstract class SimpleExpression implements ISimpleExpression {

  private static final long serialVersionUID = 1L;

  /**
   * A simple expression consists of itself only.
   *
   * @see com.ellelia.flowanalysis.common.cfg.expression.IExpression#getValues()
   */
  @Override
  public ISimpleExpression[] getValues() {
    // A new array on each call, so a caller may change its contents without affecting other
    // callers.
    return new ISimpleExpression[] { this };
  }

  /**
   * An expression that is not an l-value itself reaches only the l-values of its parents;
   * l-values override this to visit themselves first.
   */
  @Override
  public void visitAllLValues(ILValueVisitor visitor) {
    visitParentLValues(visitor);
  }

  /**
   * Only the null reference and constants equal to zero stand for null; every other simple
   * expression does not.
   */
  @Override
  public boolean mayRepresentNull() {
    // Subclasses for the null reference and for zero constants must override this to return true.
    return false;
  }
}
