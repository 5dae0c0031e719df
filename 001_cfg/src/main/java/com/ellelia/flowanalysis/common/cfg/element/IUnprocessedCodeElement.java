/*
 * Path element for code left unprocessed, carrying a description and one of the kind constants.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IUnprocessedCodeElement extends ISimpleFlowElement, IPathElement {

	public static final int KIND_UNKNOWN = 0x1;
	
	public static final int KIND_ASM = 0x2;
	
	public String getDescription();
	
	public int getKind();
}
