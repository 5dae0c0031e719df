/*
 * Re-evaluates an element-assignment fact each time its operands change. Once the old string is a
 * StringConstant, the index an IntegerConstant and the written element a NumericConstant, it
 * computes the new string constant and records that it equals the fact's left-hand side. A known
 * left-hand side is never used to infer the operands.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFactValueReplacer;

public class ArrayElementAssignmentFactValueReplacer extends NAryExpressionFactValueReplacer {

	/**
	 * Operand positions in the fact's n-ary expression. They must match the order in which
	 * ArrayElementAssignmentProcessor builds the ASSIGN_ELEMENT expression: old value, index,
	 * element.
	 */
	static final int OLD_VALUE = 0;
	static final int INDEX = 1;
	static final int ELEMENT = 2;

	public ArrayElementAssignmentFactValueReplacer(Modifications replacements, NAryExpressionFact fact,
			ISimulationContext context) {
		super(replacements, fact, context);
	}

	@Override
	protected void onFactChanged() {
		Value[] operands = getFact().getExpression().getOperands();
		if (operands[INDEX] instanceof IntegerConstant && operands[ELEMENT] instanceof NumericConstant &&
				operands[OLD_VALUE] instanceof StringConstant) {
			StringConstant constant = (StringConstant) operands[OLD_VALUE];
			Value newValue = UStringsSimulation.setElement(constant, (IntegerConstant) operands[INDEX],
					(NumericConstant) operands[ELEMENT]);
			// setElement may return null, and then no equality is recorded, so the left-hand side
			// keeps whatever value it already had.
			if (newValue != null) {
				USimulationStateMerging.setEquals(newValue, getFact().getLeftHandSide(), _replacements);
			}
		}
	}

	/**
	 * Left empty on purpose, so learning the resulting string does not propagate back to the old
	 * string, the index or the element.
	 */
	@Override
	protected void replaceLeftHandSide(Value newValue) {
	}

}
