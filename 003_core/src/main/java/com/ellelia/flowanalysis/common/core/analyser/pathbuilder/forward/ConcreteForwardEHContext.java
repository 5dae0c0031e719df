/*
 * Base for contexts that stack on an earlier context; that context is fixed at construction and
 * returned unchanged by getPreviousContext.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

public abstract class ConcreteForwardEHContext extends ForwardEHContext {
	
	protected ConcreteForwardEHContext(ForwardEHContext previousContext) {
		_previousContext = previousContext;
	}

	@Override
	public final ForwardEHContext getPreviousContext() {
		return _previousContext;
	}

	private final ForwardEHContext _previousContext;
}
