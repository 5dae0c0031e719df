/*
 * Adapts a value-level BinaryOperator into a condition operator whose displayed text is the
 * operator's presentation id, and only adds spaces around that text when the global pretty-print
 * setting asks for it, unlike the base class default of always spacing.
 */
package com.ellelia.flowanalysis.common.precondition.condition.operator;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;

public class ConditionBinaryOperator extends ConditionOperator {
	public ConditionBinaryOperator(BinaryOperator binaryOperator) {
		super(binaryOperator.getPresentationId());

		_binaryOperator = binaryOperator;
	}

	@Override
	public ConditionOperator invert() {
		if (UOperator.isComparasionOperator(_binaryOperator)) {
			Operator negated = _binaryOperator.negate();

			// Only a comparison whose negation is again a BinaryOperator inverts, giving the
			// factory's cached wrapper; arithmetic operators and other cases return null, so
			// callers must handle null.
			if (negated instanceof BinaryOperator)
				return ConditionOperatorFactory.getInstance().getOperator((BinaryOperator)negated);
		}

		return null;
	}

	public BinaryOperator getBinaryOperator() {
		return _binaryOperator;
	}

	@Override
	protected boolean shouldAppendSpaceToPresentation() {
		return FAGlobalProperties.INSTANCE.shouldUtaPrettyPrintConditions();
	}

	private BinaryOperator _binaryOperator;
}
