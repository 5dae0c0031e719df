/*
 * Carries a jump out through enclosing exception blocks until its bounding block is reached.
 * Finally blocks met on the way are entered with this same context. Once the bounding block is
 * passed, flow resumes at the jump's target element over the previous context. A return or throw
 * context beneath this one takes precedence when a finally block ends.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;

public final class JumpForwardEHContext extends ConcreteForwardEHContext {

	public JumpForwardEHContext(ForwardEHContext previousContext,
			IJumpInFlow jump, IExceptionBlock boundingBlock) {
		super(previousContext);
		_jump = jump;
		_boundingBlock = boundingBlock;
	}

	@Override
	public ForwardEHContext exitMethod() {
		return getPreviousContext();
	}

	@Override
	public ForwardEHContext enterFinally(IFinallyBlock finallyBlock) {
		return this;
	}

	@Override
	public ForwardEHContext exitFinally(IFinallyBlock finallyBlock) {
		// A previous context that overrides jump flow takes precedence.
		ForwardEHContext previousContext = getPreviousContext();
		
		// Return and throw contexts report true here, so they replace the jump once the finally
		// block ends.
		if (previousContext.overridesJumpFlow())
			return previousContext;
			
		IExceptionBlock exceptionBlock = finallyBlock;
		// Walks outward from the finally block through its containing blocks up to the bounding
		// block. Both the early exit on meeting an enclosing finally block and the end of the walk
		// give a new jump context linked two levels down the chain.
		while (exceptionBlock != _boundingBlock) {
			exceptionBlock = exceptionBlock.getContainingBlock();
			if (exceptionBlock instanceof IFinallyBlock)
				return new JumpForwardEHContext(previousContext.getPreviousContext(), _jump, _boundingBlock);
		}
		
		return new JumpForwardEHContext(previousContext.getPreviousContext(), _jump, _boundingBlock);
	}

	@Override
	public Boolean isBreakingFlow() {
		return Boolean.TRUE;
	}

	/**
	 * Pass the context further only if exception block is the bounding block.
	 */
	@Override
	public NextElement passEHBlock(IExceptionBlock exceptionBlock, IControlFlowElement currentElem) {
		if (exceptionBlock != _boundingBlock)
			return null;
		
		ForwardEHContext nextContext = getPreviousContext();
		IControlFlowElement nextCfe = _jump.getNextFlowElement();
		
		// A null target leaves the context as it is; otherwise a normal context is pushed if the
		// target leads a finally block.
		if (nextCfe != null)
			nextContext = NormalForwardEHContext.possiblyEnterFinallyNormally(nextCfe, nextContext);
		
		return new NextElement(nextCfe, nextContext);
	}
	
	private final IJumpInFlow _jump;
	private final IExceptionBlock _boundingBlock;
}
