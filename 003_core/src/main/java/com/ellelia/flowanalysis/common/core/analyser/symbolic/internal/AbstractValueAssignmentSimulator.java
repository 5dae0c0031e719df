package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

/**
 * An <i>assignment simulator</i> that sets the value of a given {@linkplain Region region} to some
 * {@linkplain Value} while all other parts of the {@linkplain SimulationState simulation} remain
 * unchanged.
 * 
 */
abstract public class AbstractValueAssignmentSimulator implements IAssignmentSimulator {

  /**
   * Information about the assignment. Never <code>null</code>.
   * 
   */
  private final RegionAssignmentInfo _info;

  /**
   * Create an assignment simulator
   * 
   * @param info
   *          The assignment information that is being simulated. Must not be <code>null</code>.
   */
  protected AbstractValueAssignmentSimulator(final RegionAssignmentInfo info) {
    // No null check is made here, so a null info reaches listeners unchanged.
    _info = info;
  }

  /**
   * The value is computed before the state changes, so the RHS reads the state as it was prior to
   * the assignment; the listener is told only after the region holds the new value.
   */
  @Override
  public void simulate(final ISimulationContext context, final Region targetRegion) {
    // evaluate the RHS
    final Value rhsValue = getValueToAssign(context, targetRegion);
    // set the region's value
    context.getSimulationState().setValue(targetRegion, rhsValue, context);
    // notify the listener
    context.getListener().regionAssignment(targetRegion, rhsValue, _info);
  }

  /**
   * Get the value which should be assigned to the target {@link Region}
   * 
   * @param context
   *          The {@link ISimulationContext}
   * @param targetRegion
   *          The targeted {@link Region}
   * @return the value which should be assigned to the target region
   */
  protected abstract Value getValueToAssign(final ISimulationContext context,
      final Region targetRegion);

  /**
   * Get the info about the assignment being simulated
   * 
   * @return the info about the assignment being simulated
   */
  public RegionAssignmentInfo getInfo() {
    // The same instance given at construction, shared with every listener notification.
    return _info;
  }

}
