package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;

/**
 * Service methods for {@link Formula} classes.
 * 
 */
public final class UFormula {

	/**
	 * Private constructor - utility class.
	 */
	private UFormula() {
		// no op
	}

	/**
	 * Finds equal fact, if any, for given one.
	 *
	 * @param simulationState simulation state to search equal value in
	 * @param formula fact to find equal value for
	 * @return found equal fact
	 */
	public static AbstractDependency findEqualFacts(
			AbstractSimulationState simulationState, final AbstractDependency formula ) {
		// The single-element array allows the anonymous visitor to write its result. Only the last
		// visited value is kept and used as the lookup key.
		final UnknownValue[] unknownValue = new UnknownValue[1];
		formula.visitRightHandSideValues( new IUnknownValueVisitor() {

			@Override
			public void visitUnknownValue( UnknownValue value ) {
				unknownValue[0] = value;
			}
		} );
		// A formula with no unknown right-hand values cannot be looked up, so none is found.
		if( unknownValue[0] == null ) {
			return null;
		}
		for( IFact fact : simulationState.getFacts( unknownValue[0] ) ) {
			// Only formulas are cast to dependencies; the first one other than the formula itself
			// whose right-hand side matches is returned.
			if( fact instanceof Formula ) {
				AbstractDependency formula2 = (AbstractDependency)fact;
				if( !formula.equals( formula2 ) &&
					formula2.rightHandEquals( formula ) ) {
					return formula2;
				}
			}
		}
		return null;
	}

	/**
	 * Adds modification setting LHS to the logical constant of given value.
	 * @param modifications modifications container to add modification to
	 * @param formula formula with LHS to change
	 * @param value logical value to set
	 */
	public static void addLogicalLhsModification( Modifications modifications, Formula formula,
			boolean value ) {
		// The cast assumes the left-hand side is still unknown.
		modifications.add( new ValueChange( (UnknownValue)formula.getLeftHandSide(),
				UConstant.getLogicalConstant( formula.getLhsType(), value ) ) );
	}
}
