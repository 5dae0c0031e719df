/*
 * A Violation that also keeps the path element treated as the cause. HandlerPresentationProvider
 * reads it to mark that element with "C".
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;

public class HandlerViolation extends Violation {

	private static final long serialVersionUID = 1L;

	private final IPathElement _causeElement;
	
	public HandlerViolation(FinishedFlowPath path,
			IFlowPathElementPointer beginningPointer, IRuleEnforcer enforcer,
			String sErrorMessagePattern, IPathElement causeElement) {
		// The fixed 'P' is the same letter HandlerPresentationProvider shows for the last element.
		super(path, beginningPointer, enforcer, sErrorMessagePattern, 'P');
		_causeElement = causeElement; 
	}
	
	public IPathElement getCauseElement() {
		return _causeElement;
	}
	
}
