/*
 * Static helpers that classify operators by testing their single-bit ids against BigInteger masks.
 * Each mask ORs the ids of one operator family, usually the plain form with its
 * compound-assignment and VB variants. isAnyOf is true when the operator's bit is in the mask. The
 * masks are built during class initialization from BinaryOperator, UnaryOperator and
 * InequalityOperator constants. The static block initializes StringOperator and InequalityOperator
 * so their operators are registered before any lookup by id.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;

import java.math.BigInteger;

public class UOperator {

  private UOperator() {
  }

  
  public static boolean isInequalityOperator(Operator operator) {
    return isAnyOf(operator, InequalityOperator.getIds());
  }

  public static boolean isEqualityOperator(Operator operator) {
    return isAnyOf(operator, EQUAL_NOT_EQUAL);
  }

  public static boolean isStringConcatenationOperator(Operator operator) {
    return isAnyOf(operator, PLUS);
  }
  
  /**
   * Returns FALSE for the equal operators, TRUE for the not-equal ones and null for any other
   * operator, so TRUE marks the negated form.
   */
  public static Boolean isEqualOrNotEqual(Operator operator) {
    if (isAnyOf(operator, EQUAL)) {
      return Boolean.FALSE;
    } else if (isAnyOf(operator, NOT_EQUAL)) {
      return Boolean.TRUE;
    } else {
      return null;
    }
  }

  public static boolean isAnyOf(Operator operator, BigInteger ids) {
    // For example, an operator with id 8 against a mask of 12 (8 or 4) gives 8, which is nonzero,
    // so the result is true; against a mask of 3 it gives 0, so false.
    return operator._id.and(ids).signum() != 0;
  }

  public static Operator getOperator(String sId) {
    // Returns null for an unknown id, including the id of an operator whose class has not been
    // initialized yet.
    return Operator._OPERATORS.get(sId);
  }

  /**
   * Maps a compareTo-style result: 0 gives EQUAL, any negative value (e.g. -5) gives LESS_THAN,
   * and any positive value gives GREATER_THAN.
   */
  public static Operator getForCompareResult(int compareResult) {
    if (compareResult == 0) {
      return BinaryOperator.EQUAL;
    } else if (compareResult < 0) {
      return InequalityOperator.LESS_THAN;
    }
    return InequalityOperator.GREATER_THAN;
  }

  public static boolean isArithmeticOperator(BinaryOperator operator) {
    // Compound assignments such as PLUS_ASSIGN count as arithmetic, because each of these masks
    // includes the assignment form.
    return isAnyOf(operator, PLUS) || isAnyOf(operator, MINUS) || isAnyOf(operator, TIMES)
        || isAnyOf(operator, DIVIDE) || isAnyOf(operator, REMAINDER);
  }
  
  public static boolean isComparasionOperator(Operator operator) {
    // Tests by object equality and by class instead of by mask.
    return operator.equals(BinaryOperator.EQUAL) || operator.equals(BinaryOperator.NOT_EQUAL)
        || operator instanceof InequalityOperator;
  }
  
  public static boolean isAssignOperator(BinaryOperator operator) {
    // True when stripAssignment returns a different object, compared by reference. An operator
    // that returns itself is not an assignment.
    return operator.stripAssignment() != operator;
  }
  
  /**
   * Each mask also covers the compound-assignment form, so a test against PLUS also matches
   * PLUS_ASSIGN.
   */
  public static final BigInteger PLUS = BinaryOperator.PLUS._id.or(BinaryOperator.PLUS_ASSIGN._id);
  public static final BigInteger MINUS = BinaryOperator.MINUS._id.or(BinaryOperator.MINUS_ASSIGN._id);
  public static final BigInteger TIMES = BinaryOperator.TIMES._id.or(BinaryOperator.TIMES_ASSIGN._id);
  public static final BigInteger DIVIDE = BinaryOperator.DIVIDE._id.or(BinaryOperator.DIVIDE_ASSIGN._id);
  /**
   * Also covers the VB remainder variant, unlike PLUS, MINUS, TIMES and DIVIDE.
   */
  public static final BigInteger REMAINDER = BinaryOperator.REMAINDER._id.or(BinaryOperator.REMAINDER_VB._id)
      .or(BinaryOperator.REMAINDER_ASSIGN._id);
  public static final BigInteger LEFT_SHIFT = BinaryOperator.LEFT_SHIFT._id.or(BinaryOperator.LEFT_SHIFT_ASSIGN._id);
  /**
   * Covers the signed and unsigned right shifts together with both of their assignment forms.
   */
  public static final BigInteger RIGHT_SHIFT = BinaryOperator.RIGHT_SHIFT_SIGNED._id
      .or(BinaryOperator.RIGHT_SHIFT_SIGNED_ASSIGN._id).or(BinaryOperator.RIGHT_SHIFT_UNSIGNED._id)
      .or(BinaryOperator.RIGHT_SHIFT_UNSIGNED_ASSIGN._id);
  public static final BigInteger AND = BinaryOperator.AND._id.or(BinaryOperator.AND_VB._id)
      .or(BinaryOperator.AND_ASSIGN._id);
  public static final BigInteger OR = BinaryOperator.OR._id.or(BinaryOperator.OR_VB._id)
      .or(BinaryOperator.OR_ASSIGN._id);
  public static final BigInteger XOR = BinaryOperator.XOR._id.or(BinaryOperator.XOR_VB._id)
      .or(BinaryOperator.XOR_ASSIGN._id);
  /**
   * Union of the three bitwise families, including their VB and assignment variants.
   */
  public static final BigInteger BITWISE = AND.or(OR).or(XOR);

  public static final BigInteger PLUS_MINUS = PLUS.or(MINUS);
  public static final BigInteger TIMES_DIVIDE = TIMES.or(DIVIDE);
  public static final BigInteger DIVIDE_REMAINDER = DIVIDE.or(REMAINDER);

  public static final BigInteger POINTER_ARITHMETICS_OPERATORS = PLUS_MINUS;

  public static final BigInteger EQUAL = BinaryOperator.EQUAL._id.or(BinaryOperator.EQUAL_VB._id);
  public static final BigInteger NOT_EQUAL = BinaryOperator.NOT_EQUAL._id.or(BinaryOperator.NOT_EQUAL_VB._id);
  public static final BigInteger EQUAL_NOT_EQUAL = EQUAL.or(NOT_EQUAL);
  public static final BigInteger NOT = UnaryOperator.NOT._id.or(UnaryOperator.NOT_VB._id);
  public static final BigInteger COMPLEMENT = UnaryOperator.COMPLEMENT._id.or(UnaryOperator.COMPLEMENT_VB._id);
  /**
   * Includes the VB forms of equal and not-equal plus the four ordering comparisons, but none of
   * their assignment forms.
   */
  public static final BigInteger BINARY_RELATIONAL = EQUAL.or(NOT_EQUAL).or(InequalityOperator.GREATER_THAN._id)
      .or(InequalityOperator.GREATER_THAN_OR_EQUAL._id).or(InequalityOperator.LESS_THAN._id)
      .or(InequalityOperator.LESS_THAN_OR_EQUAL._id);
  public static final BigInteger LOGICAL_OR_AND = BinaryOperator.CONDITIONAL_AND._id.or(BinaryOperator.CONDITIONAL_OR._id);

  // touches operator classes so that their operators get registered
  static {
    // The locals are never read. Reading the static fields is what forces StringOperator and
    // InequalityOperator to initialize and register their operators; a class literal on its own
    // does not initialize a class.
    Class<?> c = InequalityOperator.class;
    Operator stringOperator = StringOperator.COMPARE;
    InequalityOperator operator = InequalityOperator.GREATER_THAN;
  }
}
