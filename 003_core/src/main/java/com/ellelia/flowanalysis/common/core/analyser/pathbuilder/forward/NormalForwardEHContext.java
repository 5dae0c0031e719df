/*
 * Represents ordinary flow that does not break. Entering a finally block pushes a new normal
 * context over this one, and leaving it pops back, so nested finally blocks entered normally each
 * add one link.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.utils.UExceptionBlock;

public final class NormalForwardEHContext extends ConcreteForwardEHContext {

	public NormalForwardEHContext(ForwardEHContext previousContext) {
		super(previousContext);
	}

	@Override
	public Boolean isBreakingFlow() {
		return Boolean.FALSE;
	}

	@Override
	public ForwardEHContext exitMethod() {
		return getPreviousContext();
	}

	@Override
	public ForwardEHContext enterFinally(IFinallyBlock finallyBlock) {
		return new NormalForwardEHContext(this);
	}

	@Override
	public ForwardEHContext exitFinally(IFinallyBlock finallyBlock) {
		return getPreviousContext();
	}
	
	/**
	 * Pushes a normal context only when UExceptionBlock reports that the element leads a finally
	 * block; otherwise the given context is returned unchanged.
	 */
	public static ForwardEHContext possiblyEnterFinallyNormally(IControlFlowElement element, ForwardEHContext context) {
		IFinallyBlock finallyBlock = UExceptionBlock.getFinallyBlockForLeader(element);

		if (finallyBlock != null)
			context = new NormalForwardEHContext(context);
		
		return context;
	}
}
