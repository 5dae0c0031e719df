/*
 * Applies the substitution of one unknown value by another value to a unary fact of the form lhs =
 * operator operand, either changing the fact's sides in place or recording further replacements.
 * replace0 sends the old value to the lhs handler when it equals the fact's lhs, and to the
 * operand handler in every other case. A constant on one side is pushed to the other side by
 * evaluating the fact's operator on it, while an unknown simply renames that side. A substitution
 * that would make both sides the same unknown is settled by operandEqualsToLhs.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;

/**
 * Value replacer for {@link UnaryExpressionFact}.
 */
public class UnaryExpressionFactValueReplacer extends FactValueReplacer<UnaryExpressionFact> {

  /**
   * The fact whose sides are renamed by the setters below.
   */
  private final UnaryExpressionFact _unaryExpressionFact;

  /**
   * @param replacements the modifications collecting further replacements
   * @param fact the fact that changes will be applied to
   * @param context current simulation context
   */
  public UnaryExpressionFactValueReplacer(Modifications replacements,
      UnaryExpressionFact fact, ISimulationContext context) {
    super(replacements, context);
    _unaryExpressionFact = fact;
  }

  @Override
  protected UnaryExpressionFact getFact() {
    return _unaryExpressionFact;
  }

  @Override
  protected final void replace0(UnknownValue oldValue, Value newValue) {
    if (oldValue.equals(_unaryExpressionFact.getLeftHandSide())) {
      replaceLeftHandSide(newValue);
    } else {
      replaceOperand(newValue);
    }
  }

  private void replaceOperand(Value newOperandValue) {
    UnknownValue leftHandSide = (UnknownValue) _unaryExpressionFact.getLeftHandSide();
    if (newOperandValue instanceof UnknownValue) {
      if (newOperandValue.equals(leftHandSide)) {
        operandEqualsToLhs((UnknownValue) newOperandValue);
      } else {
        _unaryExpressionFact.setOperand((UnknownValue) newOperandValue);
      }
    } else { // it is a constant operand
      // A constant operand fixes the lhs: with NOT and operand true, the lhs is replaced by the
      // result of evaluating NOT on true.
      addReplacement(leftHandSide, getReplacementValue(newOperandValue));      
    }
  }

  private Constant getReplacementValue(Value newValue) {
    // Both casts assume a unary operator and a primitive constant; any other kind of operator or
    // constant raises ClassCastException.
    return ((UnaryOperator)_unaryExpressionFact.getOperator()).evaluate((PrimitiveConstant)newValue);
  }

  private void replaceLeftHandSide(Value newLhsValue) {
    UnknownValue operand = _unaryExpressionFact.getOperand();
    Operator operator = _unaryExpressionFact.getOperator();
    if (newLhsValue instanceof UnknownValue) {
      if (newLhsValue.equals(operand)) {
        operandEqualsToLhs((UnknownValue) newLhsValue);
      } else {
        // in case of simple boolean 
        if (UOperator.isAnyOf(operator, UOperator.NOT)) {
          Boolean isTrue = USimulationState.getLogicalValue(getContext(), newLhsValue);
          if (isTrue != null) {
            PrimitiveConstant resolvedLhsValue = UConstant.getLogicalConstant(
                _unaryExpressionFact.getLhsType(), isTrue);
            addReplacement((UnknownValue) newLhsValue, resolvedLhsValue);
            addReplacement(operand, getReplacementValue(resolvedLhsValue));
          }
        }
        // The lhs is renamed even when constants were recorded above.
        _unaryExpressionFact.setLeftHandSide(newLhsValue);
      }
    } else {
      // The operand's replacement is the operator applied to the lhs constant, so MINUS with lhs 5
      // gives operand -5.
      addReplacement(operand, getReplacementValue(newLhsValue));
    }
  }

  private void operandEqualsToLhs(UnknownValue newLhsValue) {
    // x = -x holds only for zero, so the unknown is set to the zero of the lhs type. For any other
    // operator, such as x = !x, the fact is flagged as erroneous.
    if (_unaryExpressionFact.getOperator() == UnaryOperator.MINUS) {
      addReplacement(newLhsValue,
          UConstant.getZero(_unaryExpressionFact.getLhsType()));
    } else {
      indicateFactIsErroneous(_unaryExpressionFact);
    }
  }

}
