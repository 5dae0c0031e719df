/*
 * Pairs the control flow element where flow continues with the context that applies there; the
 * element can be null, as JumpForwardEHContext may return it.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

public final class NextElement {

	public NextElement(IControlFlowElement element, ForwardEHContext context) {
		_element = element;
		_context = context;
	}

	public final IControlFlowElement _element;
	public final ForwardEHContext _context;
}
