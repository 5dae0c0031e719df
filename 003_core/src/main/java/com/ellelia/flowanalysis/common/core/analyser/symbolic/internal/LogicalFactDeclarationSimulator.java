/*
 * Fact declaration simulator for condition facts. It first adds the superclass's left-hand-side
 * constraints. Then, for any non-boolean type, it asserts two inequalities on the path simulation
 * state that bound the value to the range 0 to 1. Boolean types get only the superclass
 * constraints.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigInteger;

/**
 * Fact declaration simulator that imposes bool constraints on simulated
 * condition facts.
 */
public final class LogicalFactDeclarationSimulator extends FactDeclarationSimulator {

  public LogicalFactDeclarationSimulator( Formula formula ) {
    super( formula );
  }

  @Override
  protected void addLhsConstraints( ISimulationContext context, Value leftHandSide, IModelGeneralType type ) {
    super.addLhsConstraints( context, leftHandSide, type );

    // For a non-boolean type such as an integer, a value like 5 would otherwise fit the fact; the
    // two asserts below leave only 0 and 1.
    if( UModelGeneralType.isBoolean( type ) == false ) {
      PathSimulationState simulationState = context.getSimulationState();

      // >= 0 && <= 1

      simulationState.assertInequality( context, leftHandSide, IntegerConstant.get( type, BigInteger.ZERO ),
                                        InequalityOperator.GREATER_THAN_OR_EQUAL );
      // Both bound constants are built with the left side's own type, so the two comparisons stay
      // within that type.
      simulationState.assertInequality( context, leftHandSide, IntegerConstant.get( type, BigInteger.ONE ),
                                        InequalityOperator.LESS_THAN_OR_EQUAL );
    }
  }
}
