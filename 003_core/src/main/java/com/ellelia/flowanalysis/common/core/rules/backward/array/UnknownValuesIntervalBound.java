package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.expression.IValuesComparator;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValuesContradictionException;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.EmptyIterator;
import com.ellelia.xtest.common.collections.UCollection;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The class represents either upper or lower bound of the unknown values interval.
 * It consists of an optional constant part and of descriptors of unknown values.
 * <p>
 * {@code _descriptors} maps fake regions created from unknown values to descriptors holding
 * the offset of each value and the guide deciding which bound replaces another one.
 */
public class UnknownValuesIntervalBound implements IUnknownValuesIntervalBound, IDeepCloneable {

  private Map<Region, ValueDescriptor> _descriptors = null;
  /** Constant part of the bound */
  private BigInteger _constant = null;
  /** Indicates whether this bound is fixed. */
  private boolean _bFixed = false;
  /** Indicates whether this bound can be modified. */
  private boolean _bUnmodifiable = false;

  public interface IReplaceGuide {
    public boolean shouldReplace(BigInteger first, BigInteger second);
  }

  /**
   * Adds new {@code value}, with the offset {@code offset}.
   * If the method was invoked on bound which is already fixed, nothing happens.
   * If there's already a region (created before from value), and the value is equal to the one being currently added,
   * no descriptor is added.
   * Otherwise new descriptor with {@code offset} is created from {@code value}. Descriptor is added to
   * the already existing descriptors.
   * Method sets the fixed flag according to {@code bFixBound}.
   *
   * @param value          Unknown value represented by current bound
   * @param offset         Offset related to specified {@code value}
   * @param context        Context
   * @param replaceGuide   Guide deciding which of two given bounds should replace another one
   * @param bFixBound      Value of a fixed flag
   */
  public void add(UnknownValue value, BigInteger offset, ISimulationContext context, IReplaceGuide replaceGuide, boolean bFixBound) {
    if (_bUnmodifiable) {
      return;
    }
    // Try to find an existing value
    try {
      Map<Region, ValueDescriptor> descriptors = getDescriptors();
      for (Iterator i = descriptors.keySet().iterator(); i.hasNext(); ) {
        Region region = (Region)i.next();
        // Duplicates are detected by the value currently read from each fake region in the
        // simulation state, not by region identity. A repeated value keeps its first offset and
        // replace guide, and the new ones are dropped.
        if (value.equals(context.getSimulationState().getValue(region))) {
          return;
        }
      }
      // The value is stored under a fake int region, so later refinement and comparison read it
      // back through the simulation state.
      descriptors.put(createFakeRegion(value, context), new ValueDescriptor(offset, replaceGuide));
    } finally {
      // This runs in finally, so the fixed flag is updated even on the early return for an already
      // present value. A duplicate add can still fix the bound.
      setFixed(bFixBound);
    }
  }

  /**
   * Adds new constant value. If the method was invoked on bound which is already fixed,
   * nothing happens ({@code bFixBound} is ignored).
   * If there's already a constant value associated with this bound, and the replace guide
   * does not accept the one being currently added, nothing happens.
   * Method sets the fixed flag according to {@code bFixBound} parameter.
   *
   * @param value         Constant value to be added to the current bound
   * @param replaceGuide  Guide deciding which of two given bounds should replace another one
   * @param bFixBound     Value of a fixed flag
   */
  public void add(BigInteger value, IReplaceGuide replaceGuide, boolean bFixBound) {
    if (_bUnmodifiable) {
      return;
    }
    // Re-adding the same constant to a non-fixed bound updates the fixed flag even though the
    // guide may not accept an equal value. Otherwise the flag changes only when setConstant
    // accepts the new constant.
    if ((_constant != null && _constant.equals(value) && !_bFixed) ||
        setConstant(value, replaceGuide)) {
      setFixed(bFixBound);
    }
  }

  /**
   * Returns the constant part of the bound
   */
  @Override
  final public BigInteger getConstant() {
    return _constant;
  }

  /**
   * Get the interval possible for the bound, built from the constant and the matching descriptors
   *
   * @return an integer interval being possible to represent the bound
   */
  @Override
  public IntegerInterval getPossibleInterval(IRegionMatcher regionMatcher) {
    IntegerInterval possibleInterval = null;
    if (_constant != null) {
      possibleInterval = UIntegerInterval.createIntervalForConstant(_constant);
    }
    if (_descriptors != null) {
      for (Map.Entry<Region, ValueDescriptor> descriptorEntry : getDescriptors().entrySet()) {
        // Descriptors whose region is rejected by the matcher are skipped. If none match and there
        // is no constant, the infinite interval is returned.
        if (!regionMatcher.match(descriptorEntry.getKey(), null)) {
          continue;
        }
        ValueDescriptor descriptor = descriptorEntry.getValue();
        IntegerInterval interval = descriptor.getInterval();
        if (possibleInterval == null) {
          possibleInterval = interval;
        } else {
          IReplaceGuide replaceGuide = descriptor.getReplaceGuide();
          BigInteger newLow = possibleInterval.getLow();
          // Each end is chosen by the descriptor's own guide, not the bound's. For example, with a
          // guide that replaces when the second value is larger, [0,5] combined with [2,3] gives
          // low 2 and high 5, i.e. [2,5].
          if (replaceGuide.shouldReplace(newLow, interval.getLow())) {
            newLow = interval.getLow();
          }
          BigInteger newHigh = possibleInterval.getHigh();
          if (replaceGuide.shouldReplace(newHigh, interval.getHigh())) {
            newHigh = interval.getHigh();
          }
          possibleInterval = IntegerInterval.create(newLow, newHigh);
        }
      }
    }
    if (possibleInterval != null) {
      return possibleInterval;
    } else {
      // No constant and no matching descriptor means nothing is known, so the result is
      // (-infinity, +infinity).
      return UIntegerInterval.INFINITE_INTERVAL;
    }
  }

  /**
   * Replaces the specified descriptor with a constant increased by descriptor's offset.
   * Does nothing if there is no such descriptor. Replacing a descriptor cause the
   * constant part of the bound to be possibly modified.
   *
   * @param region Descriptor to be replaced.
   * @param constant Constant value.
   */
  public void replace(Region region, BigInteger constant) {
    if (_descriptors == null) {
      return;
    }
    ValueDescriptor descriptor = _descriptors.remove(region);
    if (descriptor != null) {
      // The descriptor's offset is added before the guide is consulted. For example, a constant 10
      // with offset 2 offers 12, which may still be rejected in favour of the existing constant.
      setConstant(constant.add(descriptor.getOffset()), descriptor.getReplaceGuide());
      // An empty map is reset to null because isEmpty, isKnown and the other methods test for
      // null, not for emptiness.
      if (_descriptors.isEmpty()) {
        _descriptors = null;
      }
    }
  }

  /**
   * Refines all interval descriptors basing on data from simulation state.
   *
   * @param simulationState Simulation state to get unknown value intervals from.
   */
  public void refine(SimulationState simulationState) {
    if (_descriptors == null) {
      return;
    }
    for (Map.Entry<Region, ValueDescriptor> entry : _descriptors.entrySet()) {
      Value value = simulationState.getValue(entry.getKey());
      // Regions whose value is missing or no longer unknown are left unrefined.
      if (value != null && value instanceof UnknownValue) {
        IntegerInterval interval = UIntegerInterval.createInterval(
            (UnknownValue) value, simulationState.getInequalitiesGraph());
        // This throws ValuesContradictionException if the new interval does not overlap the one
        // already recorded.
        entry.getValue().refine(interval);
      }
    }
  }

  /**
   * Indicates whether this bound contains a value descriptor which is replaceable by
   * the specified condition.
   *
   * @param replaceGuide Replace condition.
   * @return {@code true} if one of the value descriptors belonging to this bound
   * can be replaced, {@code false} otherwise.
   */
  public boolean containsReplaceGuide(IReplaceGuide replaceGuide) {
    if (_descriptors == null) {
      return false;
    }

    for (ValueDescriptor descriptor: _descriptors.values()) {
      if (replaceGuide.equals(descriptor.getReplaceGuide())) {
        return true;
      }
    }
    return false;
  }

  /*
   * The bound is known when it consists of a fixed constant only
   */
  @Override
  public boolean isKnown() {
    // The bound is known only when it is a fixed constant with no descriptors.
    return _constant != null && _descriptors == null && isFixed();
  }

  /**
   * Indicates whether this bound is not case of any unknown values and represent bottom
   * interval{@code (-infinity, +infinity)}
   *
   * @return if true then only bottom semantics can apply to this bound
   */
  @Override
  public boolean isEmpty() {
    // Empty means neither a constant nor descriptors. The bound then stands for the whole range,
    // and toString prints an empty string.
    return _descriptors == null && _constant == null;
  }

  /**
   * Indicates that all descriptors and constants of the interval bound has been calculated in certain context
   * and the bound should be treated as non replaceable.
   */
  @Override
  final public boolean isFixed() {
    return _bFixed;
  }

  /**
   * Compares this bound with another one.
   *
   * @param other
   *            Other upper or lower bound.
   * @param context
   *            Context.
   * @return operator relating {@code this} to {@code other}, or {@code null} if the result is unknown
   */
  public Operator compareTo(IUnknownValuesIntervalBound other, ISimulationContext context) {
    // Infinities are detected by reference, so only the UIntegerInterval sentinels count as
    // infinite. Both infinities are treated as having no constant.
    BigInteger constant = getFiniteConstant(_constant);
    BigInteger otherConstant = getFiniteConstant(other.getConstant());

    if (constant != null) {
      // 'this' has a finite constant
      if (otherConstant != null) {
        return UOperator.getForCompareResult(constant.compareTo(otherConstant));
      } else {
        return compareToUnknownValues(
            UConstant.get(constant, context.getLanguageDialect()), other, context);
      }
    } else {
      // 'this' has no finite constant
      if (otherConstant != null) {
        // The other bound's constant is compared against this bound's values, giving
        // "otherConstant op this".
        Operator result =
          compareToUnknownValues(UConstant.get(otherConstant, context.getLanguageDialect()), this, context);
        if (result == null) {
          return null;
        }
        // An inequality is inverted to express "this op other". Equality is symmetric and is
        // returned unchanged.
        if (UOperator.isInequalityOperator(result)) {
          return ((InequalityOperator) result).invert();
        } else {
          return result;
        }
      } else {
        // With no finite constant on either side, every unknown value of this bound is compared
        // against the other bound's values.
        return compareUnknownValues(other, context);
      }
    }
  }

  @Override
  public Iterator<Value> getUnknownValuesIterator(final AbstractSimulationState simulationState) {
    if (_descriptors == null) {
      return EmptyIterator.INSTANCE;
    }

    final Iterator<Region> descriptorsIterator = _descriptors.keySet().iterator();

    return new Iterator<Value>() {

      // The first element is fetched eagerly when the iterator is created, so hasNext never
      // touches the state.
      Value _next = getNext();

      @Override
      public boolean hasNext() {
        return _next != null;
      }

      @Override
      public Value next() {
        if (_next == null) {
          throw new NoSuchElementException();
        }
        Value result = _next;
        _next = getNext();
        return result;
      }

      @Override
      public void remove() {
        // The iterator is read-only, so descriptors can't be removed through it.
        throw new UnsupportedOperationException();
      }

      @SuppressWarnings("synthetic-access")
      private Value getNext() {
        Value next = null;
        // Regions without a value in the given state are skipped instead of yielding null.
        while (descriptorsIterator.hasNext() && next == null) {
          next = simulationState.getValue(descriptorsIterator.next());
        }
        return next;
      }
    };
  }

  private static BigInteger getFiniteConstant(BigInteger bound) {
    return bound == UIntegerInterval.PLUS_INFINITY || bound == UIntegerInterval.MINUS_INFINITY ? null : bound;
  }

  /**
   * Compares unknown values of this interval bound with given unknown value interval bound.
   */
  private Operator compareUnknownValues(final IUnknownValuesIntervalBound other, final ISimulationContext context) {
    return UValue.compareNto1(
        getUnknownValuesIterator(context.getSimulationState()), null, new IValuesComparator() {

          @Override
          public Operator compare(Value first, Value second) {
            return compareToUnknownValues(first, other, context);
          }
        });
  }

  /*
   * Tries to resolve result of comparisons between the value and unknown values of the bound
   *
   * @return Compare result in comparison "first operator second" or null if result is unknown
   */
  @SuppressWarnings("cast")
  private static Operator compareToUnknownValues(
      final Value first, final IUnknownValuesIntervalBound second, final ISimulationContext context) {
    SimulationState simulationState = context.getSimulationState();
    final InequalitiesGraph inequalitiesGraph = simulationState.getInequalitiesGraph();
    return UValue.compareNto1(
        second.getUnknownValuesIterator(simulationState), first, new IValuesComparator() {

          @Override
          public Operator compare(Value first, Value second) {

            if (first.equals(second)) {
              return (BinaryOperator) BinaryOperator.EQUAL;
            }

            // The graph is queried as "second op first", meaning the bound's value relative to the
            // given value. The argument order matches the difference query below.
            InequalityOperator operator = inequalitiesGraph.compare(second, first);
            if (operator != null) {
              return operator;
            }

            // The difference is used only when the graph has no relation. Its sign maps directly
            // to the operator.
            NumericConstant differenceConst = USimulationStateReading.getDifferenceBetweenValues(context, second, first);
            if (differenceConst != null) {
              switch (differenceConst.signum()) {
                case -1: return InequalityOperator.LESS_THAN;
                case 0: return (BinaryOperator) BinaryOperator.EQUAL;
                case 1: return InequalityOperator.GREATER_THAN;
                default:
                  Logger.INSTANCE.warn("Unexpected result recieved from NumericConstant.signum(): " + differenceConst.signum());
              }
            }
            return null;
          }
        });
  }

  @Override
  public IDeepCloneable deepClone(@SuppressWarnings("rawtypes") IdentityHashMap clones) throws CloneNotSupportedException {
    // Object.clone copies the constant and both flags. The descriptor map is rebuilt with
    // deep-cloned entries, so refining the copy leaves this bound's descriptors untouched.
    UnknownValuesIntervalBound newBound = (UnknownValuesIntervalBound) this.clone();
    clones.put(this, newBound);

    if (_descriptors != null) {
      newBound._descriptors = UCollection.createHashMap(_descriptors.size());
      UDeepCloning.cloneEntries(
          clones, _descriptors, newBound._descriptors, Region.CLONER, new UDeepCloning.ElementDeepCloner());
    }

    return newBound;
  }

  @Override
  public String toString() {
    if (isEmpty()) {
      return "";
    }
    StringBuilder out = new StringBuilder();
    if (_constant != null) {
      out.append(_constant);
    }
    if (_descriptors != null) {
      out.append("+").append(_descriptors);
    }
    return out.toString();
  }

  @SuppressWarnings("unchecked")
  private synchronized Map<Region, ValueDescriptor> getDescriptors() {
    if (_descriptors == null) {
      // The map is created lazily with a small initial capacity, since a bound usually holds few
      // values.
      _descriptors = new HashMap<>(2);
    }
    return _descriptors;
  }

  private boolean setConstant(BigInteger constant, IReplaceGuide replaceGuide) {
    // The first constant is always accepted. After that the guide is asked whether the new
    // constant should replace the current one.
    if (_constant == null || replaceGuide.shouldReplace(_constant, constant)) {
      _constant = constant;
      return true;
    } else {
      return false;
    }
  }

  private static Region createFakeRegion(Value value, ISimulationContext context) {
    return
      FakeRegionsFactory.create(value, context.getLanguageDialect().findPrimitive("int"), context.getSimulationState());
  }

  /**
   * The fixed flag can be cleared again, but the unmodifiable flag is sticky. Once any call fixes
   * the bound, both add overloads return early from then on, even after setFixed(false).
   */
  void setFixed(boolean bFixBound) {
    _bFixed = bFixBound;
    _bUnmodifiable |= bFixBound;
  }

  private static class ValueDescriptor implements IDeepCloneable {

    private final BigInteger _offset;
    private IntegerInterval _interval = UIntegerInterval.INFINITE_INTERVAL;
    private final IReplaceGuide _replaceGuide;

    public ValueDescriptor(BigInteger offset, IReplaceGuide replaceGuide) {
      _offset = offset;
      _replaceGuide = replaceGuide;
    }

    public final IReplaceGuide getReplaceGuide() {
      return _replaceGuide;
    }

    public IntegerInterval getInterval() {
      // The stored interval describes the raw value. The offset is applied on each read, so an
      // interval [0,5] with offset 1 is reported shifted by 1.
      return UIntegerInterval.shift(_interval, _offset);
    }

    public void refine(IntegerInterval interval) {
      IntegerInterval result = _interval.intersectWith(interval);
      if (result != null) {
        _interval = result;
      } else {
        throw new ValuesContradictionException(
            "Value refinement error",
            "Intersection between " + _interval + " and " + interval + " is empty");
      }
    }

    public final BigInteger getOffset() {
      return _offset;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // The copy shares the interval object. This is enough because refine assigns a new interval
      // instead of mutating the old one.
      IDeepCloneable newDescriptor = (IDeepCloneable) this.clone();
      clones.put(this, newDescriptor);

      return newDescriptor;
    }

    @Override
    public String toString() {
      return "{" + _interval + _offset + ',' + _replaceGuide + '}';
    }
  }
}
