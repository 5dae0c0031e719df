/*
 * Carries a return through finally blocks: entering and leaving them keeps this same context, and
 * only leaving the method drops it.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;

public class ReturnForwardEHContext extends ConcreteForwardEHContext {

	public ReturnForwardEHContext(ForwardEHContext previousContext) {
		super(previousContext);
	}

	@Override
	public Boolean isBreakingFlow() {
		return Boolean.TRUE;
	}

	@Override
	public ForwardEHContext enterFinally(IFinallyBlock finallyBlock) {
		return this;
	}

	@Override
	public ForwardEHContext exitFinally(IFinallyBlock finallyBlock) {
		return this;
	}

	@Override
	public ForwardEHContext exitMethod() {
		return getPreviousContext();
	}

	/**
	 * True, so a jump context that leaves a finally block gives way to this return.
	 */
	@Override
	boolean overridesJumpFlow() {
		return true;
	}
}
