package com.ellelia.flowanalysis.common.cfg.expression.operator;

/**
 * String operators.
 *
 */
public class StringOperator extends Operator {

	private static final long serialVersionUID = -4642403644011457195L;

private StringOperator(String presentation) {
    super(presentation);
  }

  /**
   * These four fields are not final, so they can be reassigned.
   */
  public static Operator COMPARE = new StringOperator("cmp"); //$NON-NLS-1$
  public static Operator REPLACE = new StringOperator("replace"); //$NON-NLS-1$
  public static Operator CONVERT = new StringOperator("convert"); //$NON-NLS-1$
  public static Operator SET = new StringOperator("set"); //$NON-NLS-1$
  /**
   * A <code>char</code> in a string has been assigned a new value. Operands: (string, index, value).
   */
  public static final Operator ASSIGN_ELEMENT = new StringOperator("[]="); //$NON-NLS-1$
  public static final Operator LENGTH = new StringOperator("length");//$NON-NLS-1$
}
