/*
 * Single-successor path element that stands for a jump in the flow.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IJumpInFlow extends ISimpleFlowElement, IPathElement {
	
}
