/*
 * Exception block that owns its catch blocks and its finally block.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface ITryBlock extends IExceptionBlock {
	
	public IFinallyBlock getFinallyBlock();
	
	public ICatchBlock[] getCatchBlocks();

}
