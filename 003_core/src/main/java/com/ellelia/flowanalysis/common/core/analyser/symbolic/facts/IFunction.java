/*
 * Operator paired with a commutativity flag, used for expression equality.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;

public interface IFunction
{
  Operator getOperator();

  boolean isCommutative();
}
