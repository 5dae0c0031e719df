/*
 * Pairs an expression with an element index to form the key of the argument cache, and decides
 * which expressions are cached at all.
 */
package com.ellelia.flowanalysis.common.precondition.argument.creator;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;

import java.util.Objects;

public class ExpressionInfo {
  private final IExpression _expression;
  private final int _cfeIndex;

  public ExpressionInfo(IExpression expression, int cfeIndex) {
    _expression = expression;
    _cfeIndex = cfeIndex;
  }

  public IExpression getExpression() {
    return _expression;
  }

  public int getCfeElementIndex() {
    return _cfeIndex;
  }

  /**
   * Only method calls and array element accesses are cached; every other expression is rebuilt on
   * each request.
   */
  public boolean useCache() {
    return _expression instanceof IMethodCall || _expression instanceof ArrayElementAccess;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ( o==null || getClass() != o.getClass()) return false;
    ExpressionInfo that = (ExpressionInfo) o;
    // The same expression at two different indexes gives two distinct keys; hashCode uses the same
    // two fields, so HashMap lookups agree with equals.
    return _cfeIndex == that._cfeIndex && Objects.equals(_expression, that._expression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_expression, _cfeIndex);
  }
}
