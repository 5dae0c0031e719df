/*
 * Forward violation detector that keeps processing a path only while the current instruction is
 * not a canceling one.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;

public final class JustDontCancelForwardViolationDetector extends ForwardViolationDetector {
	public JustDontCancelForwardViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState) {
		super(ruleState);
	}

	@Override
	public boolean shouldProcessFurther() {
		return !this.isCancelingInstruction();
	}
}
