/*
 * Single-successor path element that frees a typed object.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ITyped;

public interface IDeallocation extends ISimpleFlowElement, IPathElement {
	
	public ITyped getDeallocatedObject();
	
	
}
