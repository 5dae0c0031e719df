package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;

/**
 * Compares two values.
 */
public interface IValuesComparator {

  /**
   * Returns the operator relating inValue1 to inValue2, or <b>null</b> if it cannot be determined.
   */
  public Operator compare(Value inValue1, Value inValue2);
}
