/*
 * Adds a cause stage to forward violation detection: after each simulated element, a subclass test
 * for a suspicious point switches on violation search in the rule state. Presentation labels the
 * point CP for a violation, C when a cause was found, and N otherwise.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;

public abstract class ForwardViolationCauseDetector extends ForwardViolationDetector {
	protected ForwardViolationCauseDetector(SimulationBasedRuleEnforcer.RuleState state) {
		super(state);
	}

	public void postSimulation(IPathElement element) {
		if (suspiciousPointFound(element)){
			getState().activateViolationSearch();
		}
	}
	
	public PresentationInformation getPresentation() {
		String sPointDescription = hasViolation() ? "CP" : (violationCauseFound() ? "C" : "N"); //$NON-NLS-1$ //$NON-NLS-2$
		return new PresentationInformation(sPointDescription, getPresentationTrackedSet());
	}	
    
    public boolean shouldProcessFurther() {
		return true;
	}
    
	protected abstract boolean suspiciousPointFound(IPathElement element);
    
	protected boolean violationCauseFound(){
		// A cause counts as found whenever the state's rule listener is any object other than this
		// detector.
		return !getState().getRuleListener().equals(this);
	}
}
