package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents a logical value (true or false) assignment simulator.
 */
public final class LogicalValueAssignmentSimulator extends AbstractValueAssignmentSimulator {

  private final boolean _value;

  private LogicalValueAssignmentSimulator( boolean value ) {
    // Both shared instances use the assignment info for key 0, the same default used by
    // NewValueAssignmentSimulator when no info is given.
    super( RegionAssignmentInfo.getOrCreate( 0L ) );
    _value = value;
  }

  @Override
  protected Value getValueToAssign( ISimulationContext context, Region targetRegion ) {
    // The constant is built for the type of the target region, so the same cached simulator yields
    // a properly typed true or false for each target.
    IModelGeneralType type = USimulationState.getType( targetRegion );
    return UConstant.getLogicalConstant( type, _value );
  }

  /**
   * Returns simulator instance that assigns logical value with the given value
   * to simulate assignment. This method does not construct a new simulator for
   * each call, but typically returns single cached simulators of the given
   * type.
   * 
   * @param value
   *          The value to assign using the simulator.
   * 
   * @return The assignment simulator for the given value.
   */
  public static IAssignmentSimulator getInstance( boolean value ) {
    // Only two instances ever exist, so callers may compare simulators by identity but must not
    // rely on per-call state.
    return value ? _TRUE_ASSIGNMENT_SIMULATOR : _FALSE_ASSIGNMENT_SIMULATOR;
  }

  /**
   * These are declared after getInstance but initialised during class loading, before any call to
   * it can run.
   */
  private static final IAssignmentSimulator _TRUE_ASSIGNMENT_SIMULATOR = new LogicalValueAssignmentSimulator( true );
  private static final IAssignmentSimulator _FALSE_ASSIGNMENT_SIMULATOR = new LogicalValueAssignmentSimulator(
                                                                                                              false );

}
