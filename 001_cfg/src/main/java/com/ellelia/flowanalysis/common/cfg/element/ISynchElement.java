/*
 * Single-successor path element for locking, giving both the locked simple value and the original
 * locked expression.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

public interface ISynchElement extends ISimpleFlowElement, IPathElement {
	
	public ISimpleExpression getLocked();
	
	public ISimpleExpression getOriginalLockedExpression();

}
