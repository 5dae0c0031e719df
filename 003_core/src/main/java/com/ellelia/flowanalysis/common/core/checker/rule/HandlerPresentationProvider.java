/*
 * Labels path elements of a handler violation with one-character codes and returns the cause
 * message fixed at construction. An element without a source location is shown as "N". Otherwise
 * the cause element gets "C", the last element "P", the first "!", and all others "N".
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;

public class HandlerPresentationProvider extends PredefinedPresentationProvider {

	private final String _sCauseMessage;
	
	public HandlerPresentationProvider(HandlerViolation violation, String sCauseMessage) {
		// Passes null as the second argument and the violation's cause element as the third.
		super(violation, null, violation.getCauseElement());
		_sCauseMessage = sCauseMessage;
	}
	
    @Override
    public String getCauseMessage(IViolation violation) {
    	return _sCauseMessage;
    }
    
	@Override
    public ElementPresentation getPresentation(IFlowPathElementPointer pathElementPtr) {
		
		String sPresentation =  "N"; //$NON-NLS-1$
		IPathElement pathElement = pathElementPtr.getPathElement();
		if (pathElement.getCfgElement().getSourceLocation() == null) {
			return new ElementPresentation( sPresentation, "" ); //$NON-NLS-1$
		}
		
		// The order of checks decides ties: a cause element that is also last or first still shows
		// "C", and a single-element path shows "P" rather than "!".
		if (pathElement.equals(_causeElement)) {
			sPresentation = "C"; //$NON-NLS-1$
		} else if (pathElementPtr.hasNext() == false) {
			sPresentation = "P"; //$NON-NLS-1$
		} else if (pathElementPtr.getElementNumber() == 0) {
			sPresentation = "!"; //$NON-NLS-1$
		}
		
		return new ElementPresentation( sPresentation, "" ); //$NON-NLS-1$
	}
}
