package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

/**
 * An {@link IAssignmentSimulator} that sets the value of a given {@linkplain Region region} to a
 * constant value and invokes a given {@link IValueProvider} with the region that value refers to,
 * to produce a refinement of that region's value.
 * 
 */
public final class AllocationAssignmentSimulator extends NewValueAssignmentSimulator {

  private final IValueProvider _valueProvider;

  /**
   * Create an allocation assignment simulator
   * 
   * @param rhsValue
   *          The value to be assigned
   * @param valueProvider
   *          The value provider
   */
  public AllocationAssignmentSimulator(
      final Value rhsValue, final IValueProvider valueProvider) {
    super(rhsValue);
    _valueProvider = valueProvider;
  }

  @Override
  public void simulate(final ISimulationContext context, final Region targetRegion) {
    // With no value or no provider, this reduces to a plain new-value assignment.
    if (getRhsValue() != null && _valueProvider != null) {
      Region allocationRegion =
          context.getSimulationState().getReferenceTarget(getRhsValue());
      // A value that refers to no region gets no refinement, but the target is still assigned.
      if (allocationRegion != null) {
        // The allocated region is refined before the target is set, so the target ends up
        // referring to an already refined region.
        new ValueProviderAssignmentSimulator(_valueProvider).simulate(context,
            allocationRegion);
      }
    }
    // simulate setting the target to new value
    super.simulate(context, targetRegion);
  }
}
