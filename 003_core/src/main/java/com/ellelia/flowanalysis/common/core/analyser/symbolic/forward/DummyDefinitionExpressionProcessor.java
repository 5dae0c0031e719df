package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;

/**
 * Processes the rhs of the assignment expressions which are supposed to define
 * unknown values, producing an assignment simulator with no value.
 */
public final class DummyDefinitionExpressionProcessor implements IRhsProcessor {

  /**
   * Only the shared INSTANCE is used.
   */
  private DummyDefinitionExpressionProcessor() {
    // Nothing to do here
  }

  @Override
  public final IAssignmentSimulator process(IExpression expression,
                                            ISimulationContext context) {
    // A null value leaves the assigned target holding a fresh unknown.
    return new NewValueAssignmentSimulator(null);
  }

  /**
   * Implementation instance accessible from all packages.
   */
  public static final IRhsProcessor INSTANCE = new DummyDefinitionExpressionProcessor();

}
