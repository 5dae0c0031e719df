/*
 * Models the result of a cast between primitive types as an unknown LHS derived from one unknown
 * operand. As values become known, the inner replacer propagates constants in both directions. A
 * numeric constant for the operand is cast to the type operand and equated with the LHS. A numeric
 * constant for the LHS is cast back to the source type to give the operand. Not-equal assertions
 * and validation leave the fact unchanged.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Fact about cast specific to primitive types.
 */
public final class PrimitiveCastExpressionFact extends CastExpressionFact {

	/**
	 * Constructor.
	 *
	 * @param leftHandSide result of cast
	 * @param operand cast operand
	 * @param sourceType cast operand's type
	 * @param targetType cast target type
	 */
	public PrimitiveCastExpressionFact( UnknownValue leftHandSide, UnknownValue operand, IModelGeneralType sourceType,
			IModelGeneralType targetType ) {
		super( leftHandSide, operand, sourceType, targetType );
	}

	/**
	 * Not-equal assertions never change this fact, so false reports that nothing was modified.
	 */
	@Override
	public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion assertion,
			AbstractSimulationState simulationState ) {
		return false;
	}

	@Override
	public void validate( IFact fact, Modifications modifications ) {
	}

	@Override
	protected FactValueReplacer<PrimitiveCastExpressionFact> getReplacer( Modifications replacements,
			ISimulationContext context ) {
		return new Replacer( replacements, context );
	}

	@Override
	protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
		// Only the operand is visited, because the types are not values.
		visitor.visitUnknownValue( _operand );
	}

	/**
	 * Replaces variables and constants in operation.
	 */
	private class Replacer extends FactValueReplacer<PrimitiveCastExpressionFact> {

		protected Replacer( Modifications replacements, ISimulationContext context ) {
			super( replacements, context );
		}

		@Override
		protected void replace0( UnknownValue oldValue, Value newValue ) {
			// The operand is checked first; a value that is neither the operand nor the LHS leaves
			// the fact as it is.
			if( oldValue.equals( _operand ) ) {
				replaceOperand( newValue );
			}
			else if( oldValue.equals( getLeftHandSide() ) ) {
				replaceLeftHandSide( newValue );
			}
		}

		private void replaceLeftHandSide( Value newLhsValue ) {
			// A non-numeric value simply takes the LHS's place, because only numeric constants can
			// be cast back.
			if( !(newLhsValue instanceof NumericConstant) ) {
				setLeftHandSide( newLhsValue );
			}
			else {
				// For example, if the LHS becomes the constant 7 and the source type is int, the
				// operand is replaced by 7 cast to int.
				NumericConstant newLhsConstant = (NumericConstant)newLhsValue;
				// The operand is inferred by casting the result constant back to the operand's
				// source type.
				addReplacement( _operand, newLhsConstant.cast( getSourceType() ) );
			}
		}

		private void replaceOperand( final Value newOperandValue ) {
			// A non-constant value becomes the new operand in place, which keeps the fact alive
			// for later replacements.
			if( !(newOperandValue instanceof Constant) ) {
				_operand = (UnknownValue)newOperandValue;
			}
			else {
				Constant newOperandConstant = (Constant)newOperandValue;
				if( newOperandConstant instanceof NumericConstant ) {
					// The cast is evaluated on the constant, and the result is recorded in the
					// replacements as equal to the LHS instead of being written into the fact
					// directly.
					Constant newLhsValue = ((NumericConstant)newOperandConstant).cast( getTypeOperand() );
					USimulationStateMerging.setEquals( newLhsValue, getLeftHandSide(), _replacements );
				}
				else {
					_operand = (UnknownValue)newOperandValue;
				}
			}
		}

		@Override
		protected PrimitiveCastExpressionFact getFact() {
			return PrimitiveCastExpressionFact.this;
		}
	}
}
