package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;

/**
 * View of an index interval counted in buffer elements as indexes of the array elements they
 * occupy. A buffer element v covers the bytes from v * bufferElementSize to
 * (v + 1) * bufferElementSize - 1, so a lower bound maps to the array element holding its first byte
 * and an upper bound to the one holding its last byte. The excluded value (e.g. -1, no element at
 * all) and infinite bounds are kept as they are.
 */
public class TransformedUnknownValuesInterval implements IUnknownValuesInterval {

  private IUnknownValuesInterval _interval;
  private final BigInteger _arrayElementSize;
  private final BigInteger _bufferElementSize;
  private final BigInteger _excludedValue;

  public TransformedUnknownValuesInterval(IUnknownValuesInterval interval, BigInteger arrayElementSize,
                                          BigInteger bufferElementSize, BigInteger excludedValue) {
    _interval = interval;
    _arrayElementSize = arrayElementSize;
    _bufferElementSize = bufferElementSize;
    _excludedValue = excludedValue;
  }

  @Override
  public IntegerInterval getPossibleInterval() {
    IntegerInterval possible = _interval.getPossibleInterval();
    if (possible == null) {
      return null;
    }
    return IntegerInterval.create(transform(possible.getLow(), false), transform(possible.getHigh(), true));
  }

  @Override
  public IUnknownValuesIntervalBound getLowBound() {
    return new TransformedBound(_interval.getLowBound(), false);
  }

  @Override
  public IUnknownValuesIntervalBound getHighBound() {
    return new TransformedBound(_interval.getHighBound(), true);
  }

  @Override
  public boolean isKnown() {
    return _interval.isKnown();
  }

  /**
   * Tells whether the possible values of the given interval lie inside the possible values of this
   * one.
   */
  @Override
  public boolean contains(IUnknownValuesInterval bounds, IntegerInterval possibleValues, ISimulationContext context) {
    IntegerInterval thisPossible = getPossibleInterval();
    IntegerInterval otherPossible = bounds.getPossibleInterval();
    if (otherPossible != null && possibleValues != null) {
      otherPossible = otherPossible.intersectWith(possibleValues);
    }
    return thisPossible != null && otherPossible != null && thisPossible.contains(otherPossible);
  }

  private boolean isIdentity() {
    return _arrayElementSize.equals(_bufferElementSize) || _arrayElementSize.signum() <= 0;
  }

  private BigInteger transform(BigInteger value, boolean bHighSide) {
    if (value == null || isIdentity() || value.equals(_excludedValue)
        || value.equals(UIntegerInterval.PLUS_INFINITY) || value.equals(UIntegerInterval.MINUS_INFINITY)) {
      return value;
    }
    BigInteger byteOffset = bHighSide
      ? value.add(BigInteger.ONE).multiply(_bufferElementSize).subtract(BigInteger.ONE)
      : value.multiply(_bufferElementSize);
    BigInteger[] quotientAndRemainder = byteOffset.divideAndRemainder(_arrayElementSize);
    // rounded down also for negative offsets
    return quotientAndRemainder[1].signum() < 0 ? quotientAndRemainder[0].subtract(BigInteger.ONE)
      : quotientAndRemainder[0];
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    TransformedUnknownValuesInterval clone = (TransformedUnknownValuesInterval)clone();
    clones.put(this, clone);
    clone._interval = (IUnknownValuesInterval)UDeepCloning.getClone(clones, _interval);
    return clone;
  }

  @Override
  public String toString() {
    return _interval + " * " + _bufferElementSize + " / " + _arrayElementSize; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * A bound of the transformed interval. Unknown values cannot be rescaled, so they are reported
   * only when no rescaling is needed.
   */
  private final class TransformedBound implements IUnknownValuesIntervalBound {

    private final IUnknownValuesIntervalBound _bound;
    private final boolean _bHighSide;

    TransformedBound(IUnknownValuesIntervalBound bound, boolean bHighSide) {
      _bound = bound;
      _bHighSide = bHighSide;
    }

    @Override
    public BigInteger getConstant() {
      return transform(_bound.getConstant(), _bHighSide);
    }

    @Override
    public IntegerInterval getPossibleInterval(IRegionMatcher regionMatcher) {
      IntegerInterval possible = _bound.getPossibleInterval(regionMatcher);
      return IntegerInterval.create(transform(possible.getLow(), _bHighSide), transform(possible.getHigh(), _bHighSide));
    }

    @Override
    public boolean isKnown() {
      return _bound.isKnown();
    }

    @Override
    public boolean isEmpty() {
      return _bound.isEmpty();
    }

    @Override
    public boolean isFixed() {
      return _bound.isFixed();
    }

    @Override
    public Iterator<Value> getUnknownValuesIterator(AbstractSimulationState simulationState) {
      if (isIdentity()) {
        return _bound.getUnknownValuesIterator(simulationState);
      }
      return Collections.<Value>emptyIterator();
    }

    @Override
    public String toString() {
      return _bound.toString();
    }
  }
}
