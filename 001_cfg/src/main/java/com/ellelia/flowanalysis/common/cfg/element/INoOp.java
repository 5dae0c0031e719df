/*
 * Single-successor path element that performs no operation.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface INoOp extends ISimpleFlowElement, IPathElement {
	
}
