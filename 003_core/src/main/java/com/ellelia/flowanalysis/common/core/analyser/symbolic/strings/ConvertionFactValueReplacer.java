/*
 * Keeps the two sides of an integer-to-string conversion fact consistent. The left-hand side is
 * the string and operand SOURCE is the integer. When the integer becomes constant, its string form
 * is equated with the left-hand side. When the left-hand side gets a new value, that value is
 * parsed back into an integer and equated with the source. Both directions use the
 * IStringOperations provided by FAExtensions.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFactValueReplacer;

public class ConvertionFactValueReplacer extends NAryExpressionFactValueReplacer {

	/**
	 * SOURCE indexes the fact's operands. ConvertionProcessor also passes both indexes to the
	 * model descriptor to find the call's operand regions.
	 */
	public static final int SOURCE = 0;
	public static final int DESTINATION = 1;

	public ConvertionFactValueReplacer(Modifications replacements, NAryExpressionFact fact, ISimulationContext context) {
		super(replacements, fact, context);
	}

	@Override
	protected void onFactChanged() {
		Value operand = getFact().getExpression().getOperands()[SOURCE];
		if (operand instanceof IntegerConstant) {
			Value result = FAExtensions.getStringOperations().convertToString((IntegerConstant) operand);
			// The string form may differ from the current left-hand side; setEquals records the
			// equality as a modification rather than overwriting the value directly.
			USimulationStateMerging.setEquals(result, getFact().getLeftHandSide(), _replacements);
		}
	}

	@Override
	protected void replaceLeftHandSide(Value newValue) {
		Value[] operands = getFact().getExpression().getOperands();
		Value convertion;
		// newValue is cast to StringConstant, so this path expects the left-hand side to be
		// replaced by a string constant.
		try {
			convertion = FAExtensions.getStringOperations().convertToInteger((StringConstant) newValue);
		} catch (NumberFormatException e) {
			// Text that does not parse is reported as a number-format error, and the source is
			// equated with a fresh unknown, so the simulation continues with an unconstrained
			// integer.
			getContext().getListener().errorNumberFormat();
			convertion = getSimulationState().createUnknownValue();
		}
		USimulationStateMerging.setEquals(convertion, operands[SOURCE], _replacements);
	}
}
