/*
 * A position within a FlowPath: the path element there, neighbouring positions with has-checks,
 * its index counted from either end, forward and backward iteration, and the owning path.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

public interface IFlowPathElementPointer extends Iterable<IPathElement> {
	public IPathElement getPathElement();

	public IFlowPathElementPointer getPrevious();

	public boolean hasPrevious();

	public IFlowPathElementPointer getNext();

	public boolean hasNext();

	public int getElementNumber();

	public int getElementNumberFromEnd();

	public IFlowPathIterator iterator();

	public IFlowPathIterator backwardIterator();

	public Iterable<IPathElement> backward();

	public FlowPath getFlowPath();

}
