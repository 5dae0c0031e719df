package com.ellelia.flowanalysis.common.cfg.expression.operator.cast;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

/**
 * Utility class for <code>CastOperatorExpression</code>.
 */
public class UCastExpression {
	
  /**
   * Get the value after cast.
   * @return the value after cast, if operand of cast expression is not a value,
   *         return<code>null</code>.
   */
  public static ILValue getCastedValue(CastOperatorExpression expression) {
	    ISimpleExpression[] aValuesOperands = expression.getValues();
	    // Returns null both when the operand is not an lvalue and when the operand count is not
	    // one.
	    return ((aValuesOperands.length == 1) && (aValuesOperands[0] instanceof ILValue)) ?
	      (ILValue) aValuesOperands[0] :
	      null;
}
}
