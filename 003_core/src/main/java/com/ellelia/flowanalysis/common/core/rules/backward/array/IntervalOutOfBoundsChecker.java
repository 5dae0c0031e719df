/*
 * Decides which index values fall outside a buffer's bounds, given an index interval whose two
 * ends are bound objects. The raw result is built in `getOutOfBoundsIntervalWithoutRestrictions`.
 * Both the out-of-bounds intervals and the possible-index interval are then clipped to the index
 * type interval.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.math.BigInteger;
import java.util.IdentityHashMap;

class IntervalOutOfBoundsChecker extends AbstractOutOfBoundsChecker {

  private IUnknownValuesInterval _interval;

  IntervalOutOfBoundsChecker(final IUnknownValuesInterval interval,
                             IntegerInterval indexTypeInterval) {
    super(indexTypeInterval);
    _interval = interval;
  }

  @Override
  protected IntegerInterval getPossibleIndexesInterval() {
    return getIntervalWithTypeRestriction(_interval.getPossibleInterval());
  }

  @Override
  public IntegerInterval[] getOutOfBoundsIntervals(IntegerInterval bounds,
                                                   AbstractSimulationState simulationState) {
    // Element 0 and element 1 of the raw result are each clipped to the index type range.
    IntegerInterval[] aResult = getOutOfBoundsIntervalWithoutRestrictions(bounds);
    aResult[0] = getIntervalWithTypeRestriction(aResult[0]);
    aResult[1] = getIntervalWithTypeRestriction(aResult[1]);
    return aResult;
  }

  /**
   * `lowStrict` is the highest value the low end can take, and `highStrict` is the lowest value
   * the high end can take. When they cross, a result is produced only if exactly one end is fixed
   * and the other end's possible range misses the bounds. The result is then what the union of the
   * bounds with the fixed constant adds outside the bounds. When both ends are fixed, the result
   * is the finite interval `[lowStrict, highStrict]` minus the bounds. Every other case yields no
   * out-of-bounds intervals.
   */
  private IntegerInterval[] getOutOfBoundsIntervalWithoutRestrictions(IntegerInterval bounds) {
    final IUnknownValuesIntervalBound lowBound = _interval.getLowBound();
    final IUnknownValuesIntervalBound highBound = _interval.getHighBound();
    final IntegerInterval lowPossible = lowBound.getPossibleInterval(IRegionMatcher.TRUE_MATCHER);
    final IntegerInterval highPossible = highBound.getPossibleInterval(IRegionMatcher.TRUE_MATCHER);
    final BigInteger lowStrict = lowPossible.getHigh();
    final BigInteger highStrict = highPossible.getLow();

    if (lowStrict.compareTo(highStrict) > 0) {
      if (!lowBound.isFixed() && highBound.isFixed() && !highPossible.intersects(bounds)) {
        return bounds.union(UIntegerInterval.createIntervalForConstant(highStrict)).subtract(bounds);
      } else if (!highBound.isFixed() && lowBound.isFixed() && !lowPossible.intersects(bounds)) {
        return bounds.union(UIntegerInterval.createIntervalForConstant(lowStrict)).subtract(bounds);
      }
      return IOutOfBoundsChecker.EMPTY_OUT_OF_BOUNDS_INTERVALS;
    }

    if (lowBound.isFixed() && highBound.isFixed()) {
      IntegerInterval result = IntegerInterval.create(lowStrict,
                                                      highStrict);
      if (!UIntegerInterval.isFinite(result)) {
        return IOutOfBoundsChecker.EMPTY_OUT_OF_BOUNDS_INTERVALS;
      }
      return result.subtract(bounds);

    }
    return IOutOfBoundsChecker.EMPTY_OUT_OF_BOUNDS_INTERVALS;
  }

  @Override
  protected boolean isPossibleIndexesOutOfBounds(IntegerInterval bounds,
                                                 IntegerInterval possibleValues) {
    // A null set of possible values is never reported. Otherwise the indexes are out of bounds
    // only when none of them overlap the bounds.
    return possibleValues != null && !bounds.intersects(possibleValues);
  }

  @Override
  protected final IUnknownValuesInterval getInterval() {
    return _interval;
  }

  /**
   * The clone is put in the map before `_interval` is cloned, so any reference back to this
   * checker reached while cloning the interval resolves to the new clone.
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    IntervalOutOfBoundsChecker clone = (IntervalOutOfBoundsChecker)clone();
    clones.put(this,
               clone);
    clone._interval = (IUnknownValuesInterval)UDeepCloning.getClone(clones,
                                                                    _interval);
    return clone;
  }
}
