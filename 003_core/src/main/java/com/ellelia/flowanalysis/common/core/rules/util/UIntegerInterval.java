package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Constants and helpers for {@link IntegerInterval}s. An unbounded side of an interval is held as
 * {@link #MINUS_INFINITY} or {@link #PLUS_INFINITY}: numbers far beyond the range of any type,
 * which compare like any other bound and are recognized by the helpers here.
 */
public final class UIntegerInterval {

  /** Upper bound of an interval unbounded above. */
  public static final BigInteger PLUS_INFINITY = BigInteger.ONE.shiftLeft(1024);

  /** Lower bound of an interval unbounded below. */
  public static final BigInteger MINUS_INFINITY = PLUS_INFINITY.negate();

  /**
   * Step between a strict bound of a decimal value and the equivalent non-strict one: x &lt; c is
   * held as x &lt;= c - EPSILON.
   */
  public static final BigDecimal EPSILON = BigDecimal.valueOf(1, 10);

  /** All integers. */
  public static final IntegerInterval INFINITE_INTERVAL = IntegerInterval.create(MINUS_INFINITY, PLUS_INFINITY);

  /** All non-negative integers. */
  public static final IntegerInterval ZERO_INFINITY_INTERVAL = IntegerInterval.create(BigInteger.ZERO, PLUS_INFINITY);

  /** No integers: the index span [0, -1] of an array of length 0. */
  public static final IntegerInterval EMPTY_INTERVAL = IntegerInterval.create(BigInteger.ZERO, BigInteger.ONE.negate());

  private UIntegerInterval() {
    // utility class
  }

  public static IntegerInterval createIntervalForConstant(BigInteger constant) {
    return IntegerInterval.create(constant, constant);
  }

  /**
   * Interval of an unknown value from the constant bounds the inequalities graph holds for it; a
   * side with no bound is infinite.
   */
  public static IntegerInterval createInterval(UnknownValue value, InequalitiesGraph inequalitiesGraph) {
    // Null from the graph means no bound on that side.
    BigInteger low = inequalitiesGraph.getHighestLowerBound(value);
    BigInteger high = inequalitiesGraph.getLowestUpperBound(value);
    return IntegerInterval.create(low != null ? low : MINUS_INFINITY, high != null ? high : PLUS_INFINITY);
  }

  public static boolean isLowerBoundInfinity(IntegerInterval interval) {
    // Compared with equals, since BigInteger bounds are distinct objects. A bound that was
    // infinity and then moved by arithmetic would no longer match.
    return MINUS_INFINITY.equals(interval.getLow());
  }

  public static boolean isUpperBoundInfinity(IntegerInterval interval) {
    return PLUS_INFINITY.equals(interval.getHigh());
  }

  /**
   * @return true if neither side of the interval is infinite
   */
  public static boolean isFinite(IntegerInterval interval) {
    return !isLowerBoundInfinity(interval) && !isUpperBoundInfinity(interval);
  }

  public static boolean containsOneElement(IntegerInterval interval) {
    // low == high alone is not enough, because [+inf, +inf] would count as one element. The finite
    // check excludes it.
    return interval.getLow().equals(interval.getHigh()) && isFinite(interval);
  }

  /**
   * Moves the finite sides of the interval by the offset; infinite sides stay infinite.
   */
  public static IntegerInterval shift(IntegerInterval interval, BigInteger offset) {
    // A null or zero offset returns the same interval object.
    if (offset == null || offset.signum() == 0) {
      return interval;
    }
    // Infinite sides are kept as they are. Adding to them would give a number that no longer
    // equals the infinity constant and would count as finite. Shifting [-inf, 10] by 5 gives
    // [-inf, 15].
    BigInteger low = isLowerBoundInfinity(interval) ? interval.getLow() : interval.getLow().add(offset);
    BigInteger high = isUpperBoundInfinity(interval) ? interval.getHigh() : interval.getHigh().add(offset);
    return IntegerInterval.create(low, high);
  }

  /**
   * Non-negative integers for unsigned types, all integers otherwise.
   */
  public static IntegerInterval getAllowableValuesBySign(IModelGeneralType type) {
    return type != null && UModelGeneralType.isUnsigned(type) ? ZERO_INFINITY_INTERVAL : INFINITE_INTERVAL;
  }

  /**
   * Values that fit into the bits of the type whatever its sign: from the lowest signed value to
   * the highest unsigned one. Types without a known size give all integers.
   */
  public static IntegerInterval getAllowableValuesBySize(IModelGeneralType type, int sizeOfByte) {
    int bits = getBits(type, sizeOfByte);
    if (bits <= 0) {
      return INFINITE_INTERVAL;
    }
    // For size 1 and sizeOfByte 8: rangeSize is 256, giving [-128, 255], the union of the signed
    // and unsigned ranges.
    BigInteger rangeSize = BigInteger.ONE.shiftLeft(bits);
    return IntegerInterval.create(rangeSize.shiftRight(1).negate(), rangeSize.subtract(BigInteger.ONE));
  }

  /**
   * Values of an integral type: [0, 2^bits - 1] when unsigned, [-2^(bits-1), 2^(bits-1) - 1]
   * when signed; [0, 1] for booleans. Other types, or types without a known size, give all
   * integers.
   */
  public static IntegerInterval getAllowableValuesBySizeAndSign(IModelGeneralType type, int sizeOfByte) {
    if (type == null) {
      return INFINITE_INTERVAL;
    }
    // Booleans are checked before the integer check and give [0, 1] whatever their size.
    if (UModelGeneralType.isBoolean(type)) {
      return IntegerInterval.create(BigInteger.ZERO, BigInteger.ONE);
    }
    if (!UModelGeneralType.isIntegerType(type)) {
      return INFINITE_INTERVAL;
    }
    int bits = getBits(type, sizeOfByte);
    if (bits <= 0) {
      return INFINITE_INTERVAL;
    }
    BigInteger rangeSize = BigInteger.ONE.shiftLeft(bits);
    // With 16 bits, unsigned gives [0, 65535] and signed gives [-32768, 32767].
    if (UModelGeneralType.isUnsigned(type)) {
      return IntegerInterval.create(BigInteger.ZERO, rangeSize.subtract(BigInteger.ONE));
    }
    BigInteger half = rangeSize.shiftRight(1);
    return IntegerInterval.create(half.negate(), half.subtract(BigInteger.ONE));
  }

  /**
   * Highest integer below (strict) or up to the number.
   */
  public static Number getUpperBoundInteger(Number number, boolean strict) {
    // The number must be a BigInteger, or the cast throws. A strict bound x < 5 gives 4.
    BigInteger value = (BigInteger)number;
    return strict ? value.subtract(BigInteger.ONE) : value;
  }

  /**
   * Lowest integer above (strict) or from the number.
   */
  public static Number getLowerBoundInteger(Number number, boolean strict) {
    // The number must be a BigInteger. A strict bound x > 5 gives 6.
    BigInteger value = (BigInteger)number;
    return strict ? value.add(BigInteger.ONE) : value;
  }

  /**
   * Decimal upper bound; a strict one is moved down by {@link #EPSILON}.
   */
  public static Number getUpperBoundDecimal(Number number, boolean strict) {
    // The number must be a BigDecimal. A strict bound x < 2.5 gives 2.4999999999.
    BigDecimal value = (BigDecimal)number;
    return strict ? value.subtract(EPSILON) : value;
  }

  /**
   * Decimal lower bound; a strict one is moved up by {@link #EPSILON}.
   */
  public static Number getLowerBoundDecimal(Number number, boolean strict) {
    BigDecimal value = (BigDecimal)number;
    return strict ? value.add(EPSILON) : value;
  }

  private static int getBits(IModelGeneralType type, int sizeOfByte) {
    if (type == null) {
      return -1;
    }
    int size = type.getSize();
    // size is counted in bytes: size 4 with sizeOfByte 8 gives 32 bits. A size of 0 or less gives
    // -1, so callers fall back to all integers.
    return size > 0 ? size * sizeOfByte : -1;
  }
}
