package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

/**
 * This class specifies methods which have to be provided by a class, which provides iterating over Graph 
 */
public abstract class ElementsIterator {

	/**
	 * Set once at construction; subclasses iterate this graph but cannot replace it.
	 */
	private final IMethodCfg _graph;

	/**
	 * Creates instance of this iterator and saves graph, which would be iterated.
	 * @param graph graph of instruction sequence to iterate over its elements.
	 */
	protected ElementsIterator(IMethodCfg graph) {
		_graph = graph;
	}

	public final IMethodCfg getGraph() {
		return _graph;
	}
	
	public abstract boolean hasNext();

	public abstract IControlFlowElement fetchElement();

	/** 
	 * Should be called after processing the element, means that
	 * the element is not used anymore and could be deallocated
	 */
	public void finishElement() {
		// nothing to do here
	}

}
