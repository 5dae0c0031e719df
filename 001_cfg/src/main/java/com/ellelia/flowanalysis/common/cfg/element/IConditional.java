/*
 * Flow element whose path onward is chosen by a control value.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

public interface IConditional extends IControlFlowElement, IPathElement {
	
	public ISimpleExpression getControlValue();
	
}
