package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;

/**
 * Replaces values of facts about inequality.
 */
public class NotEqualAssertionValueReplacer extends FactValueReplacer<NotEqualAssertion> {

	private final NotEqualAssertion _assertion;

	/**
	 * Constructor.
	 *
	 * @param replacements modifications of values
	 * @param fact fact about inequality which values are replaced
	 * @param context analysis context
	 */
	public NotEqualAssertionValueReplacer( Modifications replacements, NotEqualAssertion fact,
			ISimulationContext context ) {
		super( replacements, context );
		_assertion = fact;
	}

	@Override
	protected void replace0( UnknownValue oldValue, Value newValue ) {
		// Whichever operand is replaced, the new value is compared against the operand that
		// remains.
		if( oldValue.equals( _assertion.getFirstOperand() ) ) {
			update( newValue, _assertion.getSecondOperand() );
		}
		else if( oldValue.equals( _assertion.getSecondOperand() ) ) {
			update( newValue, _assertion.getFirstOperand() );
		}
	}

	private void update( final Value firstValue, final Value secondOperand ) {
		// If the new value equals the other side, the asserted difference contradicts the state
		// and the fact is marked erroneous.
		if( firstValue.equalValue( secondOperand ) ) {
			indicateFactIsErroneous( _assertion );
		}
		else if( !(secondOperand instanceof UnknownValue) && !(firstValue instanceof UnknownValue) ) {
			// both values are known and different, the assertion holds
			setShouldBeRemoved();
		}
		else if( firstValue instanceof UnknownValue ) {
			// The assertion is re-registered in the simulation state with the new unknown first,
			// so this copy becomes redundant.
			getSimulationState().assertNotEquality( getContext(), (UnknownValue)firstValue, secondOperand,
					_replacements );
			setShouldBeRemoved();
		}
		else if( firstValue instanceof BooleanConstant ) {
			// the other operand must have the opposite boolean value
			addReplacement( (UnknownValue)secondOperand, ((BooleanConstant)firstValue).negate() );
		}
		else {
			// keep the unknown operand first and the constant second
			getSimulationState().assertNotEquality( getContext(), (UnknownValue)secondOperand, firstValue,
					_replacements );
			setShouldBeRemoved();
		}
	}

	@Override
	protected NotEqualAssertion getFact() {
		return _assertion;
	}
}
