/*
 * Base for backward violation detectors: it fixes the transfer provider to the shared backward
 * one, labels its points "C", and gives subclasses the current value of the rule state's general
 * tracked region.
 */
package com.ellelia.flowanalysis.common.core.rules.backward;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.rules.BackwardSimulationBasedRuleEnforcer.BackwardRuleState;
import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;

public abstract class BackwardViolationDetector extends ViolationDetector {

	protected BackwardViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
		super(ruleState);
	}
	
	@Override
	public final ITransferProvider getTransferProvider() {
		return BackwardTransferProvider.INSTANCE;
	}
	
	@Override
	protected String getPointDescription() {
		return "C";  //$NON-NLS-1$
	}
	
	/**
	 * Reads the general tracked region that BackwardSuspiciousPointMatcher.addTracked fills with
	 * the suspicious value; the state must be a BackwardRuleState.
	 */
	protected final Value getTrackedValue() {
		BackwardRuleState state = (BackwardRuleState)getState();
		return state.getSimulationState().getValue(state.getTrackedRegion());
	}
}
