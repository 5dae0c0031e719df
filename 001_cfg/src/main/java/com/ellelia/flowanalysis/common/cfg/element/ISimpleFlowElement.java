/*
 * Possibly terminal element that has a single next flow element.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface ISimpleFlowElement extends IPossibleTerminal {
	
	public IControlFlowElement getNextFlowElement();
	
}
