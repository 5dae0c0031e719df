package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;

/**
 * Simulation of an assignment that occurs in a loop and matches the given
 * {@link UnknownDependencyInLoop}. For a simple assignment, this simulator also generates the
 * relating facts. For example, when an unknown variable i is assigned an expression j, and there
 * are facts saying that j does not equal k, then after the assignment we can derive that i does
 * not equal k. Additionally, this simulator notifies the listener of the assignment found in the
 * loop.
 * 
 */
public class AssignmentInLoopSimulator implements IAssignmentSimulator {

  /**
   * Provides both the value assigned in the loop and the operand that facts are copied from.
   */
  private final UnknownDependencyInLoop _dependency;

  /**
   * When false, no facts are derived and only the assignment and the listener call happen.
   */
  private final boolean _simpleAssignment;

  public AssignmentInLoopSimulator(final UnknownDependencyInLoop dependency,
      final boolean simpleAssignment) {
    _dependency = dependency;
    _simpleAssignment = simpleAssignment;
  }

  @Override
  public final void simulate(final ISimulationContext context, final Region targetRegion) {
    // before simulating the assignment, create relating facts
    createRelatedFacts(context);

    // the value to assign
    final Value leftHandSide = _dependency.getLeftHandSide();

    // The listener is fetched before setValue, so it is the one in effect when the assignment
    // starts.
    final ISimulationListener listener = context.getListener();

    // set the region's value
    context.getSimulationState().setValue(targetRegion, leftHandSide, context);

    // The listener is called after the state update, so it sees the loop value already stored.
    listener.assignmentInLoopFound(targetRegion, _dependency, _simpleAssignment);
  }

  /**
   * This must run before setValue so that it reads facts about the operand while they still hold.
   */
  private void createRelatedFacts(
      final ISimulationContext context) {

    if (!_simpleAssignment) {
      return;
    }

    final SimulationState simulationState = context.getSimulationState();
    // Facts can only be attached to an unknown value, so any other left-hand side gets no derived
    // facts.
    if (_dependency.getLeftHandSide() instanceof UnknownValue) {
      // If i is assigned j from `i = j`, for any fact saying `j != k`
      // we create a relating fact saying `i != k`, because i in the
      // loop can serve the same purpose as j out of the loop.
      final UnknownValue leftHandSide = (UnknownValue) _dependency.getLeftHandSide();
      final UnknownValue operand = _dependency.getOperand();
      for (IFact fact : simulationState.getFacts(operand)) {
        if (fact instanceof NotEqualAssertion) {
          final NotEqualAssertion notEqualAssertion = (NotEqualAssertion) fact;
          // Only facts where the operand is the first operand are copied; an assertion stored as k
          // != j is not carried over.
          if (notEqualAssertion.getFirstOperand().equals(operand)) {
            // e.g. with j != 5 known, i != 5 is asserted for the loop value i.
            simulationState.assertNotEquality(
                context, leftHandSide, notEqualAssertion.getSecondOperand());
          }
        }
      }
    }

  }
}
