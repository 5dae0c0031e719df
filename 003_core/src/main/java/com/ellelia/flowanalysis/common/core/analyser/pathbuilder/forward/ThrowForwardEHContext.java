/*
 * Carries a thrown exception type forward until a catch block takes it or the method is left. The
 * context may remember the finally block it is inside. When a finally block ends, it either merges
 * with an earlier throw context for that block, with the newer type replacing the older one, or
 * drops the block it remembers. Leaving a method keeps the type but removes two links below it.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public final class ThrowForwardEHContext extends ConcreteForwardEHContext {

	public ThrowForwardEHContext(ForwardEHContext previousContext,
			IModelGeneralType thrownType) {
		this(previousContext, thrownType, null);
	}

	public ThrowForwardEHContext(ForwardEHContext previousContext,
			IModelGeneralType thrownType, IFinallyBlock finallyBlock) {
		super(previousContext);
		_thrownType = thrownType;
		_finally = finallyBlock;
	}

	@Override
	public Boolean isBreakingFlow() {
		return Boolean.TRUE;
	}
	
	@Override
	public IModelGeneralType getCurrentThrownType() {
		return _thrownType;
	}

	@Override
	public ForwardEHContext enterFinally(IFinallyBlock finallyBlock) {
		// Rebuilds the context on the same previous link but bound to this finally block, so that
		// exitFinally can match it later.
		return new ThrowForwardEHContext(getPreviousContext(), _thrownType, finallyBlock);
	}

	@Override
	public ForwardEHContext exitFinally(IFinallyBlock finallyBlock) {
		ForwardEHContext previousContext = getPreviousContext();
		// A throw context beneath this one that matches this finally block, or has no block, is
		// skipped; the result keeps this context's exception type.
		if (previousContext instanceof ThrowForwardEHContext
				&& ((ThrowForwardEHContext)previousContext).corresponds(finallyBlock))
			return new ThrowForwardEHContext(previousContext.getPreviousContext(), _thrownType);
		
		// With no finally block bound there is nothing to unbind, so this context stays as it is.
		if (_finally == null)
			return this;
		
		return new ThrowForwardEHContext(previousContext, _thrownType);
	}

	@Override
	public ForwardEHContext exitMethod() {
		// Drops two links from the chain and keeps the thrown type; on UnknownForwardEHContext
		// both links resolve to the singleton itself.
		return new ThrowForwardEHContext(getPreviousContext().getPreviousContext(), _thrownType);
	}

	@Override
	public NextElement exitTryBlock(ITryBlock tryBlock) {
		// ExceptionsUtil picks the catch block of this try block for the thrown type. With none,
		// null is returned; otherwise flow continues at the catch leader on the previous context,
		// and this throw is dropped.
		ICatchBlock catchBlock = ExceptionsUtil.getCatchingBlock(_thrownType, tryBlock);
		
		return catchBlock == null ? null : new NextElement(catchBlock.getLeader(), getPreviousContext());
	}

	@Override
	boolean overridesJumpFlow() {
		return true;
	}
	
	private boolean corresponds(IFinallyBlock finallyBlock) {
		return _finally == null || _finally == finallyBlock;
	}
	
	private final IModelGeneralType _thrownType;
	private final IFinallyBlock _finally;
}
