/*
 * Records that an unknown value differs from another value, which may be unknown or constant. The
 * assertion itself is passive: it ignores inequality-graph updates, other not-equal assertions and
 * reference initialisation, and it forwards validation only to boolean cast facts. Its real work
 * happens when an operand is replaced. NotEqualAssertionValueReplacer then flags the fact as
 * erroneous if both sides become equal values, or drops it if both are known and different.
 * Otherwise it re-asserts the inequality on the simulation state with the unknown side first.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.IdCalculator;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class NotEqualAssertion implements IFact {

	/**
	 * Only the first operand is guaranteed to be unknown; the second may be a constant, which is
	 * why visitValues checks its type before visiting it.
	 */
	private final UnknownValue		_firstOperand;
	private final Value				_secondOperand;

	/**
	 * Constructor.
	 *
	 * @param firstOperand first operand in assertion
	 * @param secondOperand second operand in assertion
	 */
	public NotEqualAssertion( UnknownValue firstOperand, Value secondOperand ) {
		_firstOperand = firstOperand;
		_secondOperand = secondOperand;
	}

	/**
	 * Gets first value in assertion.
	 *
	 * @return first value in assertion
	 */
	public UnknownValue getFirstOperand() {
		return _firstOperand;
	}

	/**
	 * Gets second value in assertion.
	 *
	 * @return second value in assertion
	 */
	public Value getSecondOperand() {
		return _secondOperand;
	}

	//
	// IFact implementation
	//

	@Override
	public final void visitValues( IUnknownValueVisitor visitor ) {
		visitor.visitUnknownValue( _firstOperand );
		if( _secondOperand instanceof UnknownValue ) {
			visitor.visitUnknownValue( (UnknownValue)_secondOperand );
		}
	}

	@Override
	public void inequalitiesGraphUpdated( Modifications modifications, InequalitiesGraph inequalitiesGraph,
			ISimulationContext context ) {
		// do nothing
	}

	@Override
	public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion assertion,
			AbstractSimulationState simulationState ) {
		return false;
	}

	@Override
	public void validate( IFact fact, Modifications modifications ) {
		if( fact instanceof BooleanCastExpressionFact ) {
			// The boolean cast fact receives this assertion as its argument and does the checking
			// itself; facts of any other type are ignored.
			fact.validate( this, modifications );
		}
	}

	@Override
	public boolean referenceInitialized( Modifications modifications, Value value ) {
		return false;
	}

	@Override
	public boolean replaceValue( Modifications replacements, final UnknownValue oldValue, final Value newValue,
			final ISimulationContext context ) {
		if( newValue != null ) {
			// With a null new value nothing is replaced, and the assertion stays as it was.
			new NotEqualAssertionValueReplacer( replacements, this, context ).replace( oldValue, newValue );
		}
		return true;
	}

	//
	// IDeepCloneable
	//

	@Override
	public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so the clone shares both operands; registering it in
		// the map lets later lookups in the same deep clone reuse this clone.
		NotEqualAssertion clone = (NotEqualAssertion)super.clone();
		clones.put( this, clone );
		return clone;
	}

	@Override
	public final int getId() {
		return IdCalculator.get().getId( this );
	}
}
