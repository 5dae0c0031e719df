/*
 * Two-way conditional exposing the successor taken on each branch.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IIfStatement extends IConditional {
	
	public IControlFlowElement getThenFlowElement();
	
	public IControlFlowElement getElseFlowElement();

}
