package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Checker of an index holding tainted data. Such an index may take any value of its type that the
 * checks on the path leave, not only the values it is known to reach, so it is out of bounds as
 * soon as some of its possible values lie outside the allowed indexes.
 */
public class TaintedIntervalOutOfBoundsChecker extends IntervalOutOfBoundsChecker {

  /** State of the rule whose index is checked. */
  private SimulationBasedRuleEnforcer.RuleState _state;

  public TaintedIntervalOutOfBoundsChecker(IUnknownValuesInterval interval, IntegerInterval indexTypeInterval,
                                           SimulationBasedRuleEnforcer.RuleState state) {
    super(interval, indexTypeInterval);
    _state = state;
  }

  @Override
  public boolean isOutOfBounds(IUnknownValuesInterval bounds, ISimulationContext context) {
    if (isInsideBounds(bounds, context)) {
      return false;
    }
    IntegerInterval[] aOutside = getOutOfBoundsIntervals(((UnknownValuesInterval)bounds).asIntegerInterval(),
                                                         context.getSimulationState());
    return aOutside[0] != null && shouldCheckLowerBound() || aOutside[1] != null;
  }

  /**
   * @return the possible values of the index below and above the bounds
   */
  @Override
  public IntegerInterval[] getOutOfBoundsIntervals(IntegerInterval bounds, AbstractSimulationState simulationState) {
    IntegerInterval possibleIndexes = getPossibleIndexesInterval();
    if (possibleIndexes == null) {
      return IOutOfBoundsChecker.EMPTY_OUT_OF_BOUNDS_INTERVALS;
    }
    return possibleIndexes.subtract(bounds);
  }

  public final SimulationBasedRuleEnforcer.RuleState getState() {
    return _state;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    TaintedIntervalOutOfBoundsChecker clone = (TaintedIntervalOutOfBoundsChecker)super.deepClone(clones);
    clone._state = (SimulationBasedRuleEnforcer.RuleState)UDeepCloning.getClone(clones, _state);
    return clone;
  }
}
