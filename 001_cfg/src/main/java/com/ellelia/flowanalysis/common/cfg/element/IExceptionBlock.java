/*
 * Exception block that is a graph of its own and can sit inside another block.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.ICfg;

public interface IExceptionBlock extends ICfg, IExceptionBlockElement {
	
}
