/*
 * Singleton context for flow about which nothing is known. It links back to itself, stays
 * unchanged on leaving a finally block or method, and answers isBreakingFlow with null.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;

public final class UnknownForwardEHContext extends ForwardEHContext {
	
	private UnknownForwardEHContext() {}

	@Override
	public Boolean isBreakingFlow() {
		return null;
	}

	@Override
	public ForwardEHContext enterFinally(IFinallyBlock finallyBlock) {
		// Entering a finally block still pushes a normal context, so the matching exit pops back
		// to this singleton.
		return new NormalForwardEHContext(this);
	}

	@Override
	public ForwardEHContext exitFinally(IFinallyBlock finallyBlock) {
		return this;
	}

	@Override
	public ForwardEHContext exitMethod() {
		return this;
	}

	@Override
	public ForwardEHContext getPreviousContext() {
		return this;
	}

	public static final ForwardEHContext INSTANCE = new UnknownForwardEHContext();
}
