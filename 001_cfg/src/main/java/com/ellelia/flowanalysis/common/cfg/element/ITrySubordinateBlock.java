/*
 * Exception block that belongs to a try block and links back to it.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface ITrySubordinateBlock extends IExceptionBlock {
	
	public ITryBlock getTryBlock();

}
