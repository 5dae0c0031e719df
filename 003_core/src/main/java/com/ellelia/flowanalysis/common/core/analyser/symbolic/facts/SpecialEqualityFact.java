/*
 * Models an equality or inequality test whose result is stored in one of its own operands, that is
 * LHS = (LHS == other) or LHS = (LHS != other), with _equals choosing the operator. The logical
 * constant that matches _equals is the case that tells nothing. So when the other operand becomes
 * that constant the fact is dropped, and when it becomes the opposite constant the LHS is forced
 * to the opposite logical value. A not-equal assertion that excludes the informative case for the
 * other operand sets the LHS in the same way.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Special equality fact whose left hand side is also one of the compared operands.
 */
public final class SpecialEqualityFact extends Formula {

	/**
	 * True for ==, false for !=; it also selects which logical constant counts as the
	 * uninformative case.
	 */
	private final boolean _equals;
	/**
	 * Not final, because the replacer swaps in a new unknown value when this operand is replaced
	 * by another unknown.
	 */
	private UnknownValue _anotherOperand;

	/**
	 * Constructor.
	 *
	 * @param lhsAndOperand formula LHS, also one of the operands
	 * @param equals <code>false</code> if not-equality should be tested
	 * @param anotherOperand another operand
	 */
	public SpecialEqualityFact( UnknownValue lhsAndOperand, boolean equals, UnknownValue anotherOperand ) {
		super( lhsAndOperand );
		_equals = equals;
		_anotherOperand = anotherOperand;
	}

	@Override
	public Operator getOperator() {
		return _equals ? BinaryOperator.EQUAL : BinaryOperator.NOT_EQUAL;
	}

	/**
	 * Gets another operand.
	 *
	 * @return another operand
	 */
	public UnknownValue getAnotherOperand() {
		return _anotherOperand;
	}

	@Override
	protected FactValueReplacer<SpecialEqualityFact> getReplacer( Modifications replacements,
			ISimulationContext context ) {
		return new Replacer( replacements, context );
	}

	@Override
	public boolean rightHandEquals( AbstractDependency other ) {
		// Delegates to equals instead of comparing operator and operands one by one.
		return equals( other );
	}

	@Override
	protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
		Value lhs = getLeftHandSide();
		if( lhs instanceof UnknownValue ) {
			visitor.visitUnknownValue( (UnknownValue)lhs );
		}
		// The other operand is visited last, and UFormula.findEqualFacts keeps the last visited
		// value, so candidate duplicates are looked up by this operand.
		visitor.visitUnknownValue( _anotherOperand );
	}

	@Override
	public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion assertion,
			AbstractSimulationState simulationState ) {
		// Only assertions whose first operand is the other operand apply; an assertion that names
		// it as the second operand is ignored.
		if( !_anotherOperand.equals( assertion.getFirstOperand() ) ) {
			return false;
		}
		PrimitiveConstant remainingCase =
				UConstant.getLogicalConstant( getLhsType(), _equals );
		// For example, with _equals true, an assertion that the other operand differs from true
		// makes the LHS the logical false constant, and true is returned to report the change.
		if( assertion.getSecondOperand().equalValue( remainingCase ) ) {
			// change LHS to opposite value
			modifications.add( new ValueChange( (UnknownValue)getLeftHandSide(),
					UConstant.getLogicalConstant( getLhsType(), !_equals ) ) );
			return true;
		}
		return false;
	}

	/**
	 * Replaces values in fact.
	 */
	private final class Replacer extends FactValueReplacer<SpecialEqualityFact> {

		protected Replacer( Modifications replacements, ISimulationContext context ) {
			super( replacements, context );
		}

		@Override
		protected SpecialEqualityFact getFact() {
			return SpecialEqualityFact.this;
		}

		@Override
		protected void replace0( UnknownValue oldValue, Value newValue ) {
			// Any value other than the LHS is taken to be the other operand, since the fact holds
			// only these two unknowns.
			if( oldValue.equals( getLeftHandSide() ) ) {
				replaceLhsValue( newValue );
			}
			else {
				replaceOperand( newValue );
			}
		}

		private void replaceOperand( Value newValue ) {
			// If both operands are the same value, the comparison yields _equals.
			if( newValue.equals( getLeftHandSide() ) ) {
				operandsEqualsToLhs();
			}
			else if( newValue instanceof Constant ) {
				IModelGeneralType lhsType = getLhsType();
				PrimitiveConstant uselessValue =
						UConstant.getLogicalConstant( lhsType, _equals );
				// For example, with _equals true, an operand that becomes true removes the fact,
				// while an operand that becomes false sets the LHS to false.
				if( uselessValue.equals( newValue ) ) {
					// fact is no longer useful
					setShouldBeRemoved();
				}
				else {
					addReplacement( (UnknownValue)getLeftHandSide(),
							UConstant.getLogicalConstant( lhsType, !_equals ) );
				}
			}
			else {
				_anotherOperand = (UnknownValue)newValue;
			}
		}

		private void replaceLhsValue( Value newValue ) {
			if( newValue.equals( _anotherOperand ) ) {
				operandsEqualsToLhs();
			}
			else if( newValue instanceof Constant ) {
				// For example, with _equals true, an LHS that becomes true makes the other operand
				// true as well, while an LHS that becomes false removes the fact.
				if( ((PrimitiveConstant)newValue).isTrue() == _equals ) {
					addReplacement( _anotherOperand, newValue );
				}
				else {
					setShouldBeRemoved();
				}
			}
			else {
				setLeftHandSide( newValue );
			}
		}

		private void operandsEqualsToLhs() {
			// Both operands are one value, so the comparison yields _equals, and that value must
			// be the logical constant for it.
			addReplacement( _anotherOperand,
					UConstant.getLogicalConstant( getLhsType(), _equals ) );
		}
	}
}
