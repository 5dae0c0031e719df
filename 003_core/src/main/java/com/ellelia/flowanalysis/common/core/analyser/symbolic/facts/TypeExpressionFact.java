/*
 * Base for formulas whose right-hand side includes a type as an operand; the type is fixed at
 * construction and exposed read-only to subclasses and callers.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Base class for facts containing type expressions.
 */
public abstract class TypeExpressionFact extends Formula {

	/**
	 * This is a type rather than a value, so it is never visited or replaced like the unknown
	 * operands.
	 */
	private final IModelGeneralType _typeOperand;

	protected TypeExpressionFact( UnknownValue leftHandSide, IModelGeneralType typeOperand ) {
		super( leftHandSide );
		_typeOperand = typeOperand;
	}

	public final IModelGeneralType getTypeOperand() {
		return _typeOperand;
	}
}
