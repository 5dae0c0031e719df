/*
 * Models a cast as a type-expression fact in which the left-hand side holds the operand converted
 * to a target type. The target type is stored in the superclass as the type operand, and the
 * source type is kept here. Right-hand equality compares only the target type and the operand, so
 * two casts of the same operand to the same type match even when their recorded source types
 * differ.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * 表示强制类型转换（cast）类型表达式。
 */
public abstract class CastExpressionFact extends TypeExpressionFact {

	/**
	 * 强制类型转换（cast）类型表达式。
	 * @param leftHandSide 类型表达式的左侧，即类型表达式的值。
	 * @param operand 被转换的操作数。
	 * @param sourceType 类型转换的源类型。
	 * @param targetType 类型转换的目标类型。
	 */
	protected CastExpressionFact(UnknownValue leftHandSide, UnknownValue operand, IModelGeneralType sourceType, IModelGeneralType targetType) {
		// The target type goes to the superclass, which is why getTargetType reads it back through
		// getTypeOperand rather than from a field here.
		super(leftHandSide, targetType);
		_sourceType = sourceType;
		_operand = operand;
	}

	/**
	 * 获取类型转换的源类型。
	 * @return 类型转换的源类型。
	 */
	public final IModelGeneralType getSourceType() {
		return _sourceType;
	}

	/**
	 * 获取类型转换的目标类型。
	 * @return 类型转换的目标类型。
	 */
	public final IModelGeneralType getTargetType() {
		return getTypeOperand();
	}

	/**
	 * 获取被转换的操作数。
	 * @return 被转换的操作数。
	 */
	public final UnknownValue getOperand() {
		return _operand;
	}

	@Override
	public Operator getOperator() {
		return Operator.CAST;
	}

	@Override
    public boolean rightHandEquals(final AbstractDependency other) {
		// A dependency that is not a cast is never right-hand equal, even if it is another type
		// expression with the same type operand.
		if (!(other instanceof CastExpressionFact))
			return false;
		CastExpressionFact otherCEF = (CastExpressionFact) other;
		return (getTypeOperand().equals(otherCEF.getTypeOperand()) && _operand.equals(otherCEF._operand));
	}
	
	/**
	 * 类型转换的源类型。
	 */
	private IModelGeneralType _sourceType = null;
	
	/**
	 * 被转换的操作数。
	 */
	protected UnknownValue _operand = null;
}
