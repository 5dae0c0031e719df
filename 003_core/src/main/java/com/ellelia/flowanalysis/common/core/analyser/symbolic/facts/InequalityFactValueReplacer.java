/*
 * Handles value replacement for a binary fact lhs = a op b whose operator is an inequality. When
 * the lhs becomes a known truth value, the relation that holds is moved into the simulation
 * state's inequalities graph and the fact is dropped. When an operand changes, the replacer tries
 * to decide the comparison from two constants, from identical operands or from the graph. If it is
 * decided, the lhs is queued for replacement by a logical constant; otherwise the operand is
 * rewritten in place.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UInequality;

/**
 * {@link FactValueReplacer} for {@link BinaryExpressionFact} having {@link InequalityOperator}.
 *
 */
public class InequalityFactValueReplacer extends BinaryExpressionFactValueReplacer
{
  public InequalityFactValueReplacer(Modifications replacements, BinaryExpressionFact fact, ISimulationContext context)
  {
    super(replacements, fact, context);
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFactValueReplacer
   * #replaceLeftHandSide(com.ellelia.flowanalysis.common.cfg.expression.value.Value)
   */
  @Override
  protected void replaceLeftHandSide(Value newValue)
  {
    BinaryExpressionFact fact = getFact();
    ISimulationContext context = getContext();
    // Null means newValue is not a known truth value; the fact then simply takes the new lhs at
    // the end of the method.
    Boolean isTrue = USimulationState.getLogicalValue(context, newValue);
    if (isTrue != null) {
      BinaryExpression expression = fact.getExpression();
      InequalityOperator operator = (InequalityOperator) expression.getOperator();
      // A false lhs means the comparison does not hold, so the negated operator is what gets
      // recorded.
      if (!isTrue.booleanValue()) {
        operator = (InequalityOperator) operator.negate();
      }

      // Splits the expression into its unknown-value operand and the opposite operand before they
      // are passed to the graph.
      BinaryExpression.OperandsPair operandsPair = BinaryExpression.getOperandsPair(expression);
      UnknownValue unknownValueOperand = operandsPair.getUnknownValueOperand();
      Value oppositeOperand = operandsPair.getOppositeOperand();
      getSimulationState().getInequalitiesGraph().addInequality(context, _replacements, unknownValueOperand, oppositeOperand,
        operator);
      // Both unknown ends of the new relation are notified so that facts on either of them can
      // re-evaluate; a constant opposite operand needs no notification.
      getSimulationState().notifyInequalitiesGraphUpdated(_replacements, unknownValueOperand, context);
      if (oppositeOperand instanceof UnknownValue) {
        getSimulationState().notifyInequalitiesGraphUpdated(_replacements, (UnknownValue) oppositeOperand, context);
      }
      // The relation now lives in the graph, so this fact is redundant.
      setShouldBeRemoved();
      return;
    }
    fact.setLeftHandSide(newValue);
  }

  /*
   * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFactValueReplacer
   * #replaceOperandValue(boolean, com.ellelia.flowanalysis.common.cfg.expression.value.Value)
   */
  @Override
  protected void replaceOperandValue(boolean bFirst, Value newValue)
  {
    BinaryExpressionFact fact = getFact();
    BinaryExpression expression = fact.getExpression();
    InequalityOperator operator = (InequalityOperator) expression.getOperator();
    if (bFirst) {
      Value secondOperand = expression.getSecondOperand();

      if (newValue instanceof NumericConstant) {
        if (secondOperand instanceof NumericConstant) {
          // Both operands are numeric constants, so the comparison is evaluated directly.
          replaceLhs(UInequality.calculateBooleanResult((NumericConstant) newValue, (NumericConstant) secondOperand, operator));
        }
        else {
          // Constant first operand with an unknown second: if still undecided, the expression is
          // rebuilt with the operands swapped and the operator inverted, putting the unknown value
          // first; the cast assumes the second operand is an UnknownValue.
          if (checkInequalitiesGraph(newValue, secondOperand)) {
            fact.setExpression(new BinaryExpression(operator.invert(), (UnknownValue) secondOperand, newValue));
          }
        }
      }
      else if (newValue.equalValue(secondOperand)) {
        // Identical operands on both sides: x <= x is true and x < x is false, hence the
        // non-strict test.
        replaceLhs(!operator.isStrict());
      }
      else {
        if (checkInequalitiesGraph(newValue, secondOperand)) {
          fact.getExpression().setFirstOperand(newValue);
        }
      }
    }
    else {
      Value firstOperand = expression.getFirstOperand();
      // Second operand now equals the first, so the same reflexive rule applies.
      if (newValue.equals(firstOperand)) {
        replaceLhs(!operator.isStrict());
      }
      else if (checkInequalitiesGraph(firstOperand, newValue)) {
        fact.getExpression().setSecondOperand(newValue);
      }
    }
  }

  /**
   * Asks the graph whether the fact's current operator already holds between the candidate
   * operands. If the answer is known, the lhs is replaced by it and false tells the caller not to
   * store the operand; a null answer means undecided and yields true. Callers pass the operands in
   * expression order.
   */
  private boolean checkInequalitiesGraph(Value firstOperand, Value secondOperand)
  {
    BinaryExpressionFact fact = getFact();
    Boolean checkResult = getSimulationState().getInequalitiesGraph().checkInequality(
      (InequalityOperator) fact.getExpression().getOperator(), firstOperand, secondOperand);
    if (checkResult != null) {
      replaceLhs(checkResult);
      return false;
    }

    return true;
  }

  /**
   * Queues the lhs to become the logical constant of the fact's lhs type; the lhs must still be an
   * UnknownValue here.
   */
  private void replaceLhs(boolean value)
  {
    BinaryExpressionFact fact = getFact();
    addReplacement((UnknownValue) fact.getLeftHandSide(), UConstant.getLogicalConstant(fact.getLhsType(), value));
  }
}
