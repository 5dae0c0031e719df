package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;

public class ULoops {

	/**
	 * Returns the loop descriptor of the last path element or, if it has none, of the
	 * innermost call stack element that has one; null if none is found.
	 */
	public static LoopDescriptor getLoopDescriptor(ISimulationContext context) {
		// A context with no current element has no loop.
		if (context.getCurrentElement() == null) {
			return null;
		}
		FlowPath path = context.getCurrentElement().getFlowPath();
		// The call stack is searched from its top (innermost call) downward, so the nearest
		// enclosing loop wins.
		LoopDescriptor descriptor = path.getLastPathElement().getCfgElement().getLoopDescriptor();
		if (descriptor != null) {
			return descriptor;
		}
		CallStack stack = path.getForwardContext().getCallStack();
		for (int i = stack.size() - 1; i >= 0; i--) {
			descriptor = stack.get(i).getCfgElement().getLoopDescriptor();
			if (descriptor != null) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * Returns the number of iterations of the loop already done in the given context.
	 */
	public static int getAlreadyDoneIterations(ISimulationContext context, LoopDescriptor descriptor) {
		int alreadyDoneIterations = context.getLoopIteration(descriptor.getLoopHeader());

		// A value of -1 means no iteration has been recorded yet, so counting starts at 0.
		if (alreadyDoneIterations == -1) {
			//no iteration count recorded for this loop
			alreadyDoneIterations = 0;
		}

		IFlowPathElementPointer pointer = context.getCurrentElement();
		// A current header whose path ends on the then-branch element counts an iteration in
		// progress as done.
		if (pointer.getPathElement().getCfgElement().equals(descriptor.getLoopHeader())) {
			IFlowPathElementPointer lastPointer = pointer.getFlowPath().getLastElementPointer();
			if (lastPointer.getPathElement().getCfgElement().equals(descriptor.getLoopHeader().getThenFlowElement())) {
				alreadyDoneIterations++;
			}
		}
		// A do-while body has always run once before its header is reached.
		if (UControlFlowElement.isDoWhile(descriptor.getLoopHeader())) {
			alreadyDoneIterations++;
		}
		return alreadyDoneIterations;
	}
}
