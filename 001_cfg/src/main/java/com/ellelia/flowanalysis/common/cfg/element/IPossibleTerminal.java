/*
 * Flow element that may end the flow; EMPTY is a shared empty array.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IPossibleTerminal extends IControlFlowElement {
	
	public static final IPossibleTerminal[] EMPTY = new IPossibleTerminal[0];

}
