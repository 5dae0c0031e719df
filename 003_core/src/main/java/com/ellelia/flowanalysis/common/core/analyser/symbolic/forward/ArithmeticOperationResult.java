package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;

/**
 * Contains the result of processing an arithmetic expression.
 */
final class ArithmeticOperationResult {

  private final Formula _fact;

  private final Value _rhsValue;

  private final IAssignmentSimulator _simulator;

  /**
   * Any argument may be null; callers use the static getRhsValue to read the rhs of a result that
   * may itself be null.
   */
  public ArithmeticOperationResult(
      final IAssignmentSimulator simulator,
      final Value rhsValue, 
      final Formula fact) {

    _simulator = simulator;
    _rhsValue = rhsValue;
    _fact = fact;
  }

  public ArithmeticOperationResult(
      final IAssignmentSimulator simulator) {
    this(simulator, null, null);
  }

  /**
   * The rhs is the fact's left hand side, so later uses refer to the formula's result value.
   */
  public ArithmeticOperationResult(Formula fact) {
    this(new FactDeclarationSimulator(fact)
        , fact.getLeftHandSide(), fact);
  }

  /**
   * No fact is made; the value is assigned directly.
   */
  public ArithmeticOperationResult(Value rhsValue) {
    this(new NewValueAssignmentSimulator(rhsValue)
        , rhsValue, null);
  }

  /**
   * Returns the simulator to be used in order to simulate the processed
   * expression.
   * @return  the simulator to be used in order to simulate the processed
   *  expression
   */
  public IAssignmentSimulator getSimulator() {
    return _simulator;
  }

  /**
   * Returns the rhs value of the expression to be simulated.
   * @return  the rhs value of the expression to be simulated
   */
  public Value getRhsValue() {
    return _rhsValue;
  }

  /**
   * Returns the fact which was created during arithmetic expression processing.
   * @return  the fact which was created during arithmetic expression processing
   */
  public Formula getFact() {
    return _fact;
  }

  /**
   * Null-safe: a null result yields a null rhs.
   */
  public static Value getRhsValue(ArithmeticOperationResult result) {
    return result != null ? result.getRhsValue() : null;
  }
}
