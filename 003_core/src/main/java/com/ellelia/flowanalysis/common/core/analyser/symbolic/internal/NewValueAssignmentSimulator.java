/*
 * Assignment simulator that assigns a fixed right-hand value to the target region through the
 * superclass simulation. If a value provider was supplied, it then runs a value-provider
 * assignment on that same region. The one-argument constructor uses the assignment info obtained
 * for 0L.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

/**
 * Represents a new value assignment simulator.
 */
public class NewValueAssignmentSimulator extends AbstractValueAssignmentSimulator {

  private final Value _rhsValue;
  /**
   * This stays null unless the three-argument constructor is used, and then simulate performs only
   * the plain assignment.
   */
  private IValueProvider _valueProvider = null;

  public NewValueAssignmentSimulator( Value rhsValue, RegionAssignmentInfo info ) {
    super( info );
    _rhsValue = rhsValue;
  }

  public NewValueAssignmentSimulator( Value rhsValue ) {
    this( rhsValue, RegionAssignmentInfo.getOrCreate( 0L ) );
  }

  public NewValueAssignmentSimulator( Value rhsValue, RegionAssignmentInfo info, IValueProvider valueProvider ) {
    this( rhsValue, info );
    _valueProvider = valueProvider;
  }

  @Override
  protected Value getValueToAssign( ISimulationContext context, Region targetRegion ) {
    // The result ignores both the context and the target region: every target receives the same
    // value.
    return _rhsValue;
  }

  /**
   * Returns the value or constraints that represents value to be assigned.
   */
  public Value getRhsValue() {
    return _rhsValue;
  }

  @Override
  public void simulate( ISimulationContext context, Region targetRegion ) {
    // The superclass simulation always runs first, and the value-provider step follows it on the
    // same target region.
    super.simulate( context, targetRegion );
    if( _valueProvider != null ) {
      SimulationDirection.executeValueProviderAssignment( context, _valueProvider, targetRegion );
    }
  }

}
