/*
 * Maintains a fact whose first operand is a string. When that operand becomes a StringConstant,
 * the fact's left-hand side is replaced by the constant's length. When the left-hand side is
 * replaced by a constant, each array region referring to the string gets zero stored at that
 * index, and the fact is marked for removal; any other replacement is written straight into the
 * fact.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFactValueReplacer;

import java.math.BigInteger;

public class ZeroTerminatedStringLengthFactValueReplacer extends NAryExpressionFactValueReplacer {

  /**
   * Position of the string among the fact's operands.
   */
  public static final int STRING = 0;

  public ZeroTerminatedStringLengthFactValueReplacer(Modifications replacements,
      NAryExpressionFact fact, ISimulationContext context) {
    super(replacements, fact, context);
  }

  @Override
  protected void onFactChanged() {
    Value operand = getOperand();
    if (operand instanceof StringConstant) {
      Value length =
          UStringsSimulation.getStringLength((StringConstant) operand);
      // Assumes the left-hand side is still an UnknownValue at this point.
      addReplacement((UnknownValue) getFact().getLeftHandSide(), length);
    }
  }

  @Override
  protected void replaceLeftHandSide(Value newValue) {
    if (newValue instanceof Constant) {
      Value operand = getOperand();
      SimulationState simulationState = getSimulationState();
      // For a length of n, element n of each referring array is set to zero, placing the
      // terminator right after the content.
      for (Region r : simulationState.getReferringRegions(operand)) {
        if (r instanceof ArrayRegion) {
          Region elementRegion =
              simulationState.getArrayElementRegion(getContext(), (ArrayRegion) r, newValue);
          // The zero uses the same type as the new length constant.
          Constant elementValue =
              IntegerConstant.get(((Constant) newValue).getType(), BigInteger.ZERO);
          simulationState.setValue(elementRegion, elementValue);
        }
      }
      setShouldBeRemoved();
    } else {
      getFact().setLeftHandSide(newValue);
    }
  }

  private Value getOperand() {
    return getFact().getExpression().getOperands()[STRING];
  }
}
