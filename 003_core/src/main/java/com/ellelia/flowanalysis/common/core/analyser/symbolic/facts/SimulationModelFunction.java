package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

/**
 * Simulation model function. Wraps {@link SimulationModelDescriptor} to make it act as {@link IFunction} for use in
 * facts about functions.
 */
public final class SimulationModelFunction implements IFunction {

	private final SimulationModelDescriptor _descriptor;

	public SimulationModelFunction( SimulationModelDescriptor descriptor ) {
		_descriptor = descriptor;
	}

	/**
	 * @return descriptor of simulated function
	 */
	public SimulationModelDescriptor getDescriptor() {
		return _descriptor;
	}

	@Override
	public Operator getOperator() {
		return _descriptor.getOperator();
	}

	@Override
	public boolean equals( Object obj ) {
		// Exact class equality, not instanceof, keeps equals symmetric with any subclass.
		if( obj == null || !getClass().equals( obj.getClass() ) ) {
			return false;
		}
		return _descriptor.equals( ((SimulationModelFunction)obj)._descriptor );
	}

	@Override
	public int hashCode() {
		return _descriptor.hashCode();
	}

	@Override
	public boolean isCommutative() {
		// Argument order matters for model functions, so they are never treated as commutative.
		return false;
	}
}
