/*
 * Right-hand side of an n-ary fact: a function applied to an ordered operand array. Equality and
 * hashing respect commutativity. For a commutative function the operands match as a multiset;
 * otherwise order matters. The operand array is handed out live and changed in place by replacers.
 * Deep cloning copies the array but shares the operand values.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Arrays;

/**
 * Represents an NAry expression (e.g. binary, ternary, etc.) on the right hand side of assignment
 * (if this NAryExpression is part of {@link NAryExpressionFact}). The expression is defined by an
 * {@link IFunction} applied to its operands.
 *
 */
public class NAryExpression implements IDeepCloneable
{
  private final IFunction _function;
  /**
   * Not final because deepClone puts a copied array here; the array passed to a constructor is
   * kept, not copied.
   */
  private Value[] _operands = null;

  public NAryExpression(Operator operator, Value... operands)
  {
    // Wraps a plain operator, so commutativity comes from the operator itself.
    _function = new SimpleFunction(operator);
    _operands = operands;
  }

  /**
   * Constructor taking a more complex function.
   *
   * @param function
   * @param operands
   */
  public NAryExpression(IFunction function, Value... operands)
  {
    _function = function;
    _operands = operands;
  }

  public Operator getOperator()
  {
    return _function.getOperator();
  }

  public IFunction getFunction()
  {
    return _function;
  }

  public Value[] getOperands()
  {
    // Returns the live array, so writes through it change this expression.
    return _operands;
  }

  /**
   * Visits value operands of this expression.
   */
  public void visitValues(IUnknownValueVisitor visitor)
  {
    for (int i = 0; i < _operands.length; i++) {
      // Constant operands are skipped; only unknown values are reported.
      if (_operands[i] instanceof UnknownValue) {
        visitor.visitUnknownValue((UnknownValue) _operands[i]);
      }
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }
    NAryExpression other = (NAryExpression) obj;
    // SimpleFunction matches only another SimpleFunction with an equal operator.
    if (!_function.equals(other._function)) {
      return false;
    }

    if (_operands.length != other._operands.length) {
      return false;
    }
    if (_function.isCommutative()) {
      // Each operand claims one unused slot in the other array, so duplicates must occur equally
      // often. For example, [a, a, b] against [a, b, b] fails because the second a finds no free
      // a.
      boolean[] traversed = new boolean[_operands.length];
      for (Value operand: _operands) {
        boolean found = false;
        for (int i = 0; i < _operands.length; i++) {
          if (traversed[i]) {
            continue;
          }
          if (operand.equals(other._operands[i])) {
            traversed[i] = true;
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
    }
    else {
      // Order-sensitive for non-commutative functions, so a - b differs from b - a.
      return Arrays.equals(_operands, other._operands);
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int result = _function.hashCode();
    for (int i = 0; i < _operands.length; i++) {
      // XOR does not depend on order, which keeps the hash consistent with commutative equality;
      // f(x, x) hashes to the function's hash alone because the two equal terms cancel.
      result ^= _operands[i].hashCode();
    }
    if (!_function.isCommutative()) {
      // The offset separates non-commutative hashes from commutative ones; equals requires equal
      // functions, so consistency with equals is kept.
      result += 1;
    }
    return result;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    // The shallow clone shares _function and the operand values; only the array is replaced.
    NAryExpression clon = (NAryExpression) super.clone();
    // Registered in the clone map before its array is copied.
    clones.put(this, clon);
    final Value[] clonedOperands = new Value[_operands.length];
    System.arraycopy(_operands, 0, clonedOperands, 0, _operands.length);
    clon._operands = clonedOperands;
    return clon;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getOperator()).append(": ");
    for (int i = 0; i < _operands.length; i++) {
      sb.append(_operands[i]).append(" ");
    }
    return sb.toString();
  }

  private static class SimpleFunction implements IFunction
  {
    private final Operator _operator;

    public SimpleFunction(Operator operator)
    {
      _operator = operator;
    }

    @Override
    public Operator getOperator()
    {
      return _operator;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == null || !getClass().equals(obj.getClass())) {
        return false;
      }
      return _operator.equals(((SimpleFunction) obj)._operator);
    }

    @Override
    public int hashCode()
    {
      return _operator.hashCode();
    }

    @Override
    public boolean isCommutative()
    {
      // For a plain operator, only a BinaryOperator that reports commutativity counts as
      // commutative.
      return _operator instanceof BinaryOperator && ((BinaryOperator) _operator).isCommutative();
    }
  }
}
