/*
 * Catch block of a try, telling whether it catches everything and which types it catches.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public interface ICatchBlock extends ITrySubordinateBlock {

	public static final ICatchBlock[] EMPTY = new ICatchBlock[0];
	
	public boolean isCatchAll();
	
	public IModelGeneralType[] getCaughtTypes();
}
