/*
 * Models the finally part of a try statement in the flow graph; the constructor only passes the
 * try block, source range and enclosing block to its base.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;

public class FinallyBlock extends TrySubordinateBlock implements
		IFinallyBlock {

	private static final long serialVersionUID = 1L;

	public FinallyBlock(ITryBlock tryBlock,
			IExceptionBlockSourceRangeProvider sourceRange, ChangeableBlock containingBlock) {
		super(tryBlock, sourceRange, containingBlock);
	}
}
