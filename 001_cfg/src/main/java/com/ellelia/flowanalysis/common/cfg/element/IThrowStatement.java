/*
 * Possibly terminal path element that throws a typed value.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ITyped;

public interface IThrowStatement extends IPossibleTerminal, IPathElement {
	
	public ITyped getThrownValue();

}
