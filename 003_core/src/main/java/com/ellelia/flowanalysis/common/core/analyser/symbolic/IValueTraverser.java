package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;

/**
 * A traverser of values contained in a given symbolic simulation fact.
 * 
 * @see IValueVisitor
 */
public 
interface IValueTraverser 
{
	
	/**
	 * Passes each value held by the fact to the visitor.
	 */
	void traverse(IFact fact, IValueVisitor visitor);
	
}
