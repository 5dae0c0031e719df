/*
 * Tells an lvalue traverser, for each path element, whether to visit only the right-hand-side
 * parent lvalues. The element's definition is looked up, and only equality comparisons are
 * examined. For these, one operand that is an lvalue is picked and handed, with the other operand,
 * to the subclass hook that makes the final decision. Every element without a definition, and
 * every other kind of expression, gets false.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;

/**
 * Traverser guide which decides for equality comparisons of an lvalue with another value
 * whether only the right hand side parent lvalues should be visited.
 */
public abstract class IgnoreComparingWithLValueTraverserGuide extends IncorrectUsageRuleEnforcer.AbstractLValueTraverserGuide {
	protected IgnoreComparingWithLValueTraverserGuide() {
		// inheritance
	}

	@Override
	public boolean shouldVisitOnlyRhsParentLValues(IPathElement element) {
		IDefinition definition = UControlFlowElement.getDefinition(element);
		if (definition == null) {
			return false;
		}

		// Elements without a definition, such as plain control transfers, never narrow the
		// traversal.
		return shouldVisitOnlyRhsParentLValues(definition.getDefiningExpression());
	}

	protected boolean shouldVisitOnlyRhsParentLValues(IExpression definingExpression) {
		if (!(definingExpression instanceof ValueOperatorExpression)) {
			return false;
		}

		ValueOperatorExpression expression = (ValueOperatorExpression)definingExpression;
		if (UOperator.isEqualityOperator(expression.getOperator())) {
			ISimpleExpression[] aUsedValues = expression.getValues();

			// Stays -1 only when neither operand is an lvalue; when both are, the left one (index
			// 0) wins.
			int idx = -1;
			// Assumes equality expressions carry at least two values.
			if (aUsedValues[0] instanceof ILValue) {
				idx = 0;
			}
			else if (aUsedValues[1] instanceof ILValue) {
				idx = 1;
			}

			// A comparison of two non-lvalues has no variable to judge, so traversal is narrowed
			// without consulting the subclass.
			if (idx < 0) {
					return true;
			}

			ILValue var = (ILValue)aUsedValues[idx];
			// Picks the opposite operand: idx 0 gives index 1, idx 1 gives index 0.
			ISimpleExpression checkedValue = aUsedValues[1 - idx];

			return shouldVisitOnlyRhsParentLValuesOfEquality(var, checkedValue);
		}

		return false;
	}

	protected abstract boolean shouldVisitOnlyRhsParentLValuesOfEquality(ILValue var, ISimpleExpression checkedValue);
}
