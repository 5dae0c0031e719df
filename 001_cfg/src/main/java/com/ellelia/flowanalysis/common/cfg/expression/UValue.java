/*
 * Stateless static helpers: they filter lvalues out of expression arrays and method-call operands,
 * fold the results of comparing many values with one into a single operator, and classify values
 * as known, equal to an int, equal across types, or reached through a field of an atomic-typed
 * parent.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

/**
 * Utilities class for {@link Value}.
 */
public class UValue {

  private UValue() {
    // utility
  }

  /**
   * Keeps ILValue elements in input order; null elements fail instanceof and are dropped, and an
   * empty array gives an empty list.
   */
  public static ArrayList<ILValue> getLValues(ISimpleExpression[] inDefiningValues) {
    int size = inDefiningValues.length;
    ArrayList<ILValue> definingValues = new ArrayList<ILValue>(size);

    for (int i = 0; i < size; i++) {
      if (inDefiningValues[i] instanceof ILValue) {
        definingValues.add((ILValue) inDefiningValues[i]);
      }
    }

    return definingValues;
  }

  public static ArrayList<ILValue> getVariableDefiningValues(
      IMethodCall ioCall) {
    ISimpleExpression[] definingValues = ioCall.getDefiningValues();
    return getLValues(definingValues);
  }

  /**
   * Bit i is set when parameter i is an ILValue, e.g. only the first and third qualifying gives
   * bits 0 and 2; trailing non-lvalues set nothing, so the mask cannot reveal the parameter count.
   */
  public static BitSet getLValueParametersMask(IMethodCall inCall) {
    BitSet result = new BitSet();

    ISimpleExpression[] aParameters = inCall.getParameters();
    for (int i = 0, n = aParameters.length; i < n; ++i)
      if (aParameters[i] instanceof ILValue)
        result.set(i);

    return result;
  }

  public static Operator compareNto1(Iterator<Value> inList,
      Value inValue,
      IValuesComparator inComparator) {
    // combined inequality found so far (equality is tracked separately)
    InequalityOperator result = null;
    // Empty input or only null comparisons leave both unset and the method returns null; only
    // equalities give BinaryOperator.EQUAL.
    boolean equalityFound = false;

    while (inList.hasNext()) {
      Operator intermediateResult = inComparator.compare(inList.next(), inValue);
      if (intermediateResult == null)
        continue;

      if (UOperator.isAnyOf(intermediateResult, UOperator.EQUAL)) {
        equalityFound = true;
        continue;
      }

      // Any non-null, non-equal result is cast, so the comparator must return inequality operators
      // here or a ClassCastException follows.
      InequalityOperator intermediateInequalityOp = (InequalityOperator) intermediateResult;
      if (result == null) {
        result = intermediateInequalityOp;
        continue;
      }

      // Two inequalities with different strict forms cannot be combined, so the whole comparison
      // yields null.
      if (result.getStrict() != intermediateInequalityOp.getStrict()) {
        return null;
      }
      // Mixing a strict and a non-strict form of the same relation keeps the non-strict one,
      // because only that one holds for every value.
      if (!intermediateInequalityOp.isStrict())
        result = intermediateInequalityOp;
    }

    // Equality with some values widens the inequality to its non-strict form, e.g. a strict result
    // plus one EQUAL becomes the non-strict relation.
    if (equalityFound) {
      if (result == null)
        return BinaryOperator.EQUAL;

      // result is an inequality
      result = result.getNotStrict();
    }

    return result;
  }

  public static UnknownTypedValue getUnknownIntegerValue(ILanguageDialect ioDialect) {
    return new UnknownTypedValue(UTypes.getIntegerType(ioDialect));
  }

  /**
   * Only IntegerConstant values can match, compared through intValue() of their stored value;
   * anything else gives false.
   */
  public static boolean isEqualToIntegerConstantValue(final Value inValue, final int inIntegerValue) {
    if (inValue instanceof IntegerConstant) {
      return ((IntegerConstant) inValue).getValue().intValue() == inIntegerValue;
    }
    return false;
  }

  /**
   * A null argument fails both instanceof tests and counts as unknown.
   */
  public static boolean isKnownValue(Value inTypedValueWrapper) {
    return inTypedValueWrapper instanceof Constant || inTypedValueWrapper instanceof NullReference;
  }

  /**
   * For a.b.c it tests the type of a.b, then of a, and returns false once the walk reaches a value
   * that is not a FieldAccess; every parent on the way must be non-null.
   */
  public static boolean isFieldOfAtomicStructTraverse(ILValue inValue) {
    if (inValue instanceof FieldAccess) {
      final ILValue parent = ((FieldAccess) inValue).getParent();

      if (UModelGeneralType.isAtomic(parent.getType())) {
        return true;
      } else {
        return isFieldOfAtomicStructTraverse(parent);
      }
    } else {
      return false;
    }
  }

  /**
   * Checks if values are equal regardless of types.
   * Besides plain equality, two integer constants holding the same number are considered equal.
   */
  public static boolean areEqualRegardlessType(Value value1, Value value2) {
    // value1 must be non-null; IntegerConstants that are unequal as objects are then matched only
    // by equals on their getValue() results.
    if (value1.equals(value2)) {
      return true;
    }

    // integer constants of different types may still hold the same number
    if (value1 instanceof IntegerConstant
        && value2 instanceof IntegerConstant) {
      IntegerConstant intConst1 = (IntegerConstant) value1;
      IntegerConstant intConst2 = (IntegerConstant) value2;

      return intConst1.getValue().equals(intConst2.getValue());
    }

    return false;
  }

}
