package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;

/**
 * A visitor of symbolic values.
 * 
 * @see IValueTraverser
 */
public
interface IValueVisitor 
{

	/**
	 * Called for each value found by a traverser.
	 */
	void visit(Value value);
	
}
