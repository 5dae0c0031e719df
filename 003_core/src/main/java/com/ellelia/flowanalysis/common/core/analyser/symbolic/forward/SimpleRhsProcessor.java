/*
 * Singleton right-hand-side processor that turns an expression into an assignment simulator. An
 * UnknownTypedValue gets its own unknown-value simulator, and every other expression is handed to
 * USimulationState as a simple expression.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.UnknownValueAssignmentSimulator;

public final class SimpleRhsProcessor implements IRhsProcessor {

	public final static SimpleRhsProcessor INSTANCE = new SimpleRhsProcessor();

	private SimpleRhsProcessor() {
	}

	@Override
	public IAssignmentSimulator process(IExpression expression, ISimulationContext context) {
		// Any expression that is not an UnknownTypedValue must be an ISimpleExpression, or the
		// cast below throws ClassCastException.
		if (expression instanceof UnknownTypedValue) {
			return new UnknownValueAssignmentSimulator((UnknownTypedValue) expression);
		}
		return USimulationState.processRhsSimpleExpression(context, (ISimpleExpression) expression);
	}
}
