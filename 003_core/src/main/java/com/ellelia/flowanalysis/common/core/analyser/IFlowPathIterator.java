/*
 * An iterator over path elements that can also give a pointer to the position it last returned.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

import java.util.Iterator;

public interface IFlowPathIterator extends Iterator<IPathElement> {

	public IFlowPathElementPointer getPointerToLastReturned();

}
