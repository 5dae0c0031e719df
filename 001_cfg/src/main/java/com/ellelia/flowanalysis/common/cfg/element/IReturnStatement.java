/*
 * Possibly terminal path element that returns a simple value from the method.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

public interface IReturnStatement extends IPossibleTerminal, IPathElement {
	
	public ISimpleExpression getReturnedValue();

}
