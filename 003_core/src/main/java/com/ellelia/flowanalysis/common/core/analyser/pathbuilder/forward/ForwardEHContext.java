/*
 * Models where forward flow stands with respect to exception handling as a chain of immutable
 * contexts, each linked to the one before it. Entering or leaving a finally block or a method
 * returns a new or existing context rather than changing any state.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public abstract class ForwardEHContext {

	public abstract ForwardEHContext getPreviousContext();
	
	/**
	 * Tri-state result: true for jump, return and throw contexts, false for normal flow, and null
	 * for the unknown context.
	 */
	public abstract Boolean isBreakingFlow();
	
	/**
	 * By default this returns null, so the context chooses no next element when passing a block;
	 * exitTryBlock does the same. Subclasses that redirect flow override these methods.
	 */
	public NextElement passEHBlock(IExceptionBlock exceptionBlock, IControlFlowElement currentElem) {
		return null;
	}
	
	public NextElement exitTryBlock(ITryBlock tryBlock) {
		return null;
	}
	
	public abstract ForwardEHContext enterFinally(IFinallyBlock finallyBlock);
	
	public abstract ForwardEHContext exitFinally(IFinallyBlock finallyBlock);

	public abstract ForwardEHContext exitMethod();
	
	public IModelGeneralType getCurrentThrownType() {
		return null;
	}

	boolean overridesJumpFlow() {
		return false;
	}
}
