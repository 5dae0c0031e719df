package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigInteger;

/**
 * Interval of the values a variable (an array index, the allowed indexes of an array, a loop
 * iterator) may take, whose lower and upper bounds may be unknown values of the simulation state
 * as well as constants. Bounds only get tighter: a new lower bound replaces the current one when it
 * is higher, a new upper bound when it is lower. A strict bound is held as the non-strict one next
 * to it, e.g. x &lt; n as x &lt;= n - 1.
 * <p>
 * A bound is fixed when the variable is known to take the bound value itself (a known index, the
 * bounds of the loop it iterates over); a fixed bound is not changed any more.
 * <p>
 * In the unknown bounds mode one bound is known but not its side (the loop runs while i != n, in
 * an unknown direction); the side is decided when the other end is found.
 */
public class UnknownValuesInterval implements IUnknownValuesInterval {

  /** A lower bound is replaced by a higher one. */
  private static final UnknownValuesIntervalBound.IReplaceGuide _LOW_GUIDE = new UnknownValuesIntervalBound.IReplaceGuide() {

    @Override
    public boolean shouldReplace(BigInteger first, BigInteger second) {
      return second.compareTo(first) > 0;
    }

    @Override
    public String toString() {
      return "max"; //$NON-NLS-1$
    }
  };

  /** An upper bound is replaced by a lower one. */
  private static final UnknownValuesIntervalBound.IReplaceGuide _HIGH_GUIDE = new UnknownValuesIntervalBound.IReplaceGuide() {

    @Override
    public boolean shouldReplace(BigInteger first, BigInteger second) {
      return second.compareTo(first) < 0;
    }

    @Override
    public String toString() {
      return "min"; //$NON-NLS-1$
    }
  };

  private UnknownValuesIntervalBound _low = new UnknownValuesIntervalBound();
  private UnknownValuesIntervalBound _high = new UnknownValuesIntervalBound();

  /** Bound of the unknown bounds mode; null when not in that mode. */
  private Value _firstUnknown = null;
  private boolean _bFirstUnknownStrict = false;

  /**
   * Creates an interval with no bounds.
   */
  public UnknownValuesInterval() {
    // no bounds: all values
  }

  /**
   * Creates an interval with the constant bounds of the given one (infinite sides included).
   */
  public static UnknownValuesInterval create(IntegerInterval interval) {
    UnknownValuesInterval result = new UnknownValuesInterval();
    result._low.add(interval.getLow(), _LOW_GUIDE, false);
    result._high.add(interval.getHigh(), _HIGH_GUIDE, false);
    return result;
  }

  @Override
  public UnknownValuesIntervalBound getLowBound() {
    return _low;
  }

  @Override
  public UnknownValuesIntervalBound getHighBound() {
    return _high;
  }

  /**
   * @return true if both bounds are fixed constants
   */
  @Override
  public boolean isKnown() {
    return _low.isKnown() && _high.isKnown();
  }

  /**
   * @return the values the variable may take: from the lowest possible lower bound to the highest
   *         possible upper bound, or null when the bounds contradict each other
   */
  @Override
  public IntegerInterval getPossibleInterval() {
    IntegerInterval result = asIntegerInterval();
    return result.getLow().compareTo(result.getHigh()) > 0 ? null : result;
  }

  /**
   * Like {@link #getPossibleInterval()}, but an interval whose bounds cross (e.g. the index span
   * [0, -1] of an empty array) is returned as it is.
   */
  public IntegerInterval asIntegerInterval() {
    IntegerInterval low = _low.getPossibleInterval(IRegionMatcher.TRUE_MATCHER);
    IntegerInterval high = _high.getPossibleInterval(IRegionMatcher.TRUE_MATCHER);
    return IntegerInterval.create(low.getLow(), high.getHigh());
  }

  /**
   * Tells whether the given interval lies inside this one. A side is inside when the bounds compare
   * so in the simulation state, or when the possible values of the other interval are inside the
   * values this bound certainly allows.
   */
  @Override
  public boolean contains(IUnknownValuesInterval bounds, IntegerInterval possibleValues, ISimulationContext context) {
    return containsLowSide(bounds, possibleValues, context) && containsHighSide(bounds, possibleValues, context);
  }

  private boolean containsLowSide(IUnknownValuesInterval bounds, IntegerInterval possibleValues, ISimulationContext context) {
    if (_low.isEmpty() || UIntegerInterval.isLowerBoundInfinity(_low.getPossibleInterval(IRegionMatcher.TRUE_MATCHER))) {
      return true;
    }
    IUnknownValuesIntervalBound otherLow = bounds.getLowBound();
    if (!otherLow.isEmpty() && isLessOrEqual(_low.compareTo(otherLow, context))) {
      return true;
    }
    // the highest value this lower bound may have is not above the lowest possible value
    return possibleValues != null
           && _low.getPossibleInterval(IRegionMatcher.TRUE_MATCHER).getHigh().compareTo(possibleValues.getLow()) <= 0;
  }

  private boolean containsHighSide(IUnknownValuesInterval bounds, IntegerInterval possibleValues, ISimulationContext context) {
    if (_high.isEmpty() || UIntegerInterval.isUpperBoundInfinity(_high.getPossibleInterval(IRegionMatcher.TRUE_MATCHER))) {
      return true;
    }
    IUnknownValuesIntervalBound otherHigh = bounds.getHighBound();
    if (!otherHigh.isEmpty() && isGreaterOrEqual(_high.compareTo(otherHigh, context))) {
      return true;
    }
    // the lowest value this upper bound may have is not below the highest possible value
    return possibleValues != null
           && _high.getPossibleInterval(IRegionMatcher.TRUE_MATCHER).getLow().compareTo(possibleValues.getHigh()) >= 0;
  }

  private static boolean isLessOrEqual(Operator operator) {
    if (operator == null) {
      return false;
    }
    if (BinaryOperator.EQUAL.equals(operator)) {
      return true;
    }
    return operator instanceof InequalityOperator && ((InequalityOperator)operator).isLessType();
  }

  private static boolean isGreaterOrEqual(Operator operator) {
    if (operator == null) {
      return false;
    }
    if (BinaryOperator.EQUAL.equals(operator)) {
      return true;
    }
    return operator instanceof InequalityOperator && !((InequalityOperator)operator).isLessType();
  }

  /**
   * Narrows the interval to the given constant bounds; infinite sides are not added.
   */
  public void refine(IntegerInterval interval) {
    refine(interval, false);
  }

  /**
   * Narrows the interval to the given constant bounds and, if asked, fixes them.
   */
  public void refine(IntegerInterval interval, boolean bFix) {
    if (!UIntegerInterval.isLowerBoundInfinity(interval)) {
      _low.add(interval.getLow(), _LOW_GUIDE, bFix);
    }
    if (!UIntegerInterval.isUpperBoundInfinity(interval)) {
      _high.add(interval.getHigh(), _HIGH_GUIDE, bFix);
    }
  }

  /**
   * Refines the unknown values of both bounds with what the inequalities of the state say about
   * them.
   */
  public void refine(SimulationState simulationState) {
    _low.refine(simulationState);
    _high.refine(simulationState);
  }

  /**
   * Refines the interval of a variable from its current value: a constant bounds both sides, an
   * unknown value gives the constant bounds the inequalities graph holds for it. While a loop is
   * analysed the value is that of one iteration only, so then just the unknown bounds are refined.
   */
  public void refine(Value value, SimulationState simulationState, boolean bInsideLoop) {
    refine(simulationState);
    if (bInsideLoop || value == null) {
      return;
    }
    if (value instanceof IntegerConstant) {
      refine(UIntegerInterval.createIntervalForConstant(((IntegerConstant)value).getValue()));
    } else if (value instanceof UnknownValue) {
      refine(UIntegerInterval.createInterval((UnknownValue)value, simulationState.getInequalitiesGraph()));
    }
  }

  /**
   * Narrows this interval by the constant bounds of another one, for a variable equal to the other
   * one plus the offset (inverted: to minus the other one minus the offset).
   */
  public void refine(UnknownValuesInterval other, BigInteger offset, boolean bInverted) {
    IntegerInterval otherInterval = other.getPossibleInterval();
    if (otherInterval == null) {
      return;
    }
    IntegerInterval shifted = UIntegerInterval.shift(otherInterval, offset);
    if (bInverted) {
      BigInteger low = UIntegerInterval.isUpperBoundInfinity(shifted) ? UIntegerInterval.MINUS_INFINITY : shifted.getHigh().negate();
      BigInteger high = UIntegerInterval.isLowerBoundInfinity(shifted) ? UIntegerInterval.PLUS_INFINITY : shifted.getLow().negate();
      shifted = IntegerInterval.create(low, high);
    }
    refine(shifted);
  }

  /**
   * Replaces the unknown value held in the region by the constant in both bounds.
   */
  public void replace(Region region, BigInteger constant) {
    _low.replace(region, constant);
    _high.replace(region, constant);
  }

  public void addLow(Value bound, boolean bStrict, ISimulationContext context, boolean bFix) {
    add(_low, _LOW_GUIDE, bound, bStrict ? BigInteger.ONE : BigInteger.ZERO, context, bFix);
  }

  public void addHigh(Value bound, boolean bStrict, ISimulationContext context, boolean bFix) {
    add(_high, _HIGH_GUIDE, bound, bStrict ? BigInteger.ONE.negate() : BigInteger.ZERO, context, bFix);
  }

  public void addLow(BigInteger bound, boolean bStrict, boolean bFix) {
    _low.add(bStrict ? bound.add(BigInteger.ONE) : bound, _LOW_GUIDE, bFix);
  }

  public void addHigh(BigInteger bound, boolean bStrict, boolean bFix) {
    _high.add(bStrict ? bound.subtract(BigInteger.ONE) : bound, _HIGH_GUIDE, bFix);
  }

  private static void add(UnknownValuesIntervalBound intervalBound, UnknownValuesIntervalBound.IReplaceGuide guide,
                          Value bound, BigInteger offset, ISimulationContext context, boolean bFix) {
    if (bound instanceof IntegerConstant) {
      intervalBound.add(((IntegerConstant)bound).getValue().add(offset), guide, bFix);
    } else if (bound instanceof UnknownValue) {
      intervalBound.add((UnknownValue)bound, offset, context, guide, bFix);
    }
  }

  /**
   * Enters the unknown bounds mode with a bound whose side is not known yet.
   */
  public void addFirstUnknown(Value bound, boolean bStrict, ISimulationContext context) {
    if (_firstUnknown == null) {
      _firstUnknown = bound;
      _bFirstUnknownStrict = bStrict;
    }
  }

  /**
   * Adds the other end of the range the variable goes through, e.g. the value a loop iterator
   * starts with. In the unknown bounds mode the two ends are compared to decide which is the lower
   * one, which ends the mode; otherwise the value becomes the bound of the side that has none yet.
   */
  public void addSecondUnknown(Value value, boolean bStrict, ISimulationContext context, boolean bFix) {
    if (_firstUnknown != null) {
      Value first = _firstUnknown;
      boolean bFirstStrict = _bFirstUnknownStrict;
      _firstUnknown = null;
      Operator order = compare(value, first, context);
      if (order == null) {
        return;
      }
      if (order instanceof InequalityOperator && ((InequalityOperator)order).isLessType()) {
        addLow(value, bStrict, context, bFix);
        addHigh(first, bFirstStrict, context, bFix);
      } else if (order instanceof InequalityOperator) {
        addLow(first, bFirstStrict, context, bFix);
        addHigh(value, bStrict, context, bFix);
      }
      return;
    }
    if (_low.isEmpty() && !_high.isEmpty()) {
      addLow(value, bStrict, context, bFix);
    } else if (_high.isEmpty() && !_low.isEmpty()) {
      addHigh(value, bStrict, context, bFix);
    }
  }

  /**
   * @return true while a bound of unknown side waits for the other end
   */
  public boolean isUnknownBoundsMode() {
    return _firstUnknown != null;
  }

  /**
   * Relation of the first value to the second one, from constants or from the simulation state;
   * null if unknown.
   */
  private static Operator compare(Value first, Value second, ISimulationContext context) {
    if (first instanceof NumericConstant && second instanceof NumericConstant) {
      return ((NumericConstant)first).compareTo((NumericConstant)second) < 0 ? InequalityOperator.LESS_THAN
        : ((NumericConstant)first).compareTo((NumericConstant)second) > 0 ? InequalityOperator.GREATER_THAN : BinaryOperator.EQUAL;
    }
    Operator result = context.getSimulationState().getInequalitiesGraph().compare(first, second);
    if (result != null) {
      return result;
    }
    NumericConstant difference = USimulationStateReading.getDifferenceBetweenValues(context, first, second);
    if (difference == null) {
      return null;
    }
    int signum = difference.signum();
    return signum < 0 ? InequalityOperator.LESS_THAN : signum > 0 ? InequalityOperator.GREATER_THAN : BinaryOperator.EQUAL;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    UnknownValuesInterval clone = (UnknownValuesInterval)clone();
    clones.put(this, clone);
    clone._low = (UnknownValuesIntervalBound)UDeepCloning.getClone(clones, _low);
    clone._high = (UnknownValuesIntervalBound)UDeepCloning.getClone(clones, _high);
    return clone;
  }

  @Override
  public String toString() {
    return "[" + (_low.isEmpty() ? "-inf" : _low.toString()) + "; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
           + (_high.isEmpty() ? "+inf" : _high.toString()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
