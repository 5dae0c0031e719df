/*
 * Suspicious-point matcher for backward rule enforcement: it never asks for simulation of an
 * element, and it switches the backward rule state into violation search once a suspicious point
 * has been found. Region copies go through the shared backward transfer provider. When a region is
 * tracked, its current value is also copied into the rule state's general tracked region and both
 * regions are tracked, so detectors can read the value from that one shared region.
 */
package com.ellelia.flowanalysis.common.core.rules.backward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.BackwardSimulationBasedRuleEnforcer.BackwardRuleState;
import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;

public abstract class BackwardSuspiciousPointMatcher extends SuspiciousPointMatcher {

	protected BackwardSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
		super(ruleState);
	}
	
	@Override
	public final boolean shouldPerformSimulation(IPathElement element) {
		// Final and fixed at false, so no subclass can request simulation of an element.
		return false;
	}
	
	@Override
	public void preInitialization(IPathElement element) {
		// Runs before each element is initialised; the cast needs the state passed to the
		// constructor to be a BackwardRuleState.
		if (suspiciousPointFound()) {
			((BackwardRuleState)getState()).activateViolationSearch();
		}
	}
	
	@Override
	public final ITransferProvider getTransferProvider() {
		return BackwardTransferProvider.INSTANCE;
	}
	
	@Override
	protected final String getPointDescription() {
		return "P"; //$NON-NLS-1$
	}
	
	@Override
	public final boolean addTracked(Region region) {
		return addTracked((BackwardRuleState)getState(), region);
	}

	/**
	 * Sets the value of the "generalTrackedRegion" (value of "array index expression") to be the same as value of "loop counter/array index" region
	 * (tracked region), then tracks both regions.
	 */
	public final boolean addTracked(BackwardRuleState ruleState, Region region) {
		SimulationState simulationState = ruleState.getSimulationState();
		Value suspiciousValue = USimulationState.getRegionValue(ruleState.getSimulationContext(), region);
		Region generalTrackedRegion = ruleState.getTrackedRegion();
		// The value is written before tracking, so the general region already holds the suspicious
		// value when it is tracked.
		simulationState.setValue(generalTrackedRegion, suspiciousValue);
		super.addTracked(region);
		// Only the result of tracking the general region is returned; the result of tracking the
		// region itself is dropped.
		return super.addTracked(generalTrackedRegion);
	}
}
