/*
 * Adds a not-equal-zero precondition on the second operand of a binary expression whose operator
 * is in UOperator.DIVIDE_REMAINDER. getValueThatCannotBeZero finds that operand when the current
 * element is a single definition and the operand is an lvalue. shouldCreateConditions and
 * createConditionsForPointerToElement both call it. The latter pairs the operand with a zero int
 * constant under NOT_EQUAL, giving at most one condition per element.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotEqualZeroConditionCreator extends BaseConditionsCreator {

	private IPreconditionSettings _settings;

	public NotEqualZeroConditionCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	@Override
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack) {
		return getValueThatCannotBeZero(pointerToElement) != null;
	}

	@Override
	protected List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack dataPack)
			throws PreconditionException {
		IPathElement element = pointerToElement.getPathElement();
		ILValue value = getValueThatCannotBeZero(pointerToElement);
		// Guards a call made without a positive shouldCreateConditions: it returns no conditions
		// instead of building an argument from null.
		if (value == null) {
			return Collections.emptyList();
		}
		// This overload takes no path index, unlike the one the cast creator uses.
		Argument first = UArgumentCreator.createArgument(value, dataPack, _settings);
		Argument second = UArgumentCreator.createZeroIntConstArgument(_settings);

		// The condition reads operand != 0 and takes the defining element's source location.
		Condition condition = new Condition(first, second, ConditionOperatorFactory.NOT_EQUAL, element.getCfgElement().getSourceLocation());

		List<Condition> conditions = new ArrayList<Condition>();
		conditions.add(condition);
		return conditions;
	}

	/**
	 * Example: for x = a op b with op in DIVIDE_REMAINDER, returns b when b is an lvalue; returns
	 * null when b is a constant, or when the element is not a single definition of a binary
	 * expression.
	 */
	private ILValue getValueThatCannotBeZero(IFlowPathElementPointer pointerToElement) {
		IPathElement element = pointerToElement.getPathElement();

		if (!(element instanceof ISingleDefinition)) {
			return null;
		}
		ISingleDefinition singleDefinition = (ISingleDefinition) element;
		IExpression expression = singleDefinition.getDefiningExpression();

		if (!(expression instanceof BinaryOperatorExpression)) {
			return null;
		}
		BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression) expression;
		if (isDangerousOperator(binaryOperatorExpression.getBinaryOperator())) {
			// Index 1 is the right operand; the left operand is never checked.
			ISimpleExpression value = binaryOperatorExpression.getValues()[1];
			return value instanceof ILValue ? (ILValue) value : null;
		} else {
			return null;
		}
	}

	private boolean isDangerousOperator(BinaryOperator binaryOperator) {
		return UOperator.isAnyOf(binaryOperator, UOperator.DIVIDE_REMAINDER);
	}

}
