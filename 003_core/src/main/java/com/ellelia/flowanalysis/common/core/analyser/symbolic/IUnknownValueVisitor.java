package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;

/**
 * A visitor of symbolic values which are unknown.
 */
public
interface IUnknownValueVisitor 
{
	
	/**
	 * Called once for each unknown value met.
	 */
	void visitUnknownValue(UnknownValue value);
	
}
