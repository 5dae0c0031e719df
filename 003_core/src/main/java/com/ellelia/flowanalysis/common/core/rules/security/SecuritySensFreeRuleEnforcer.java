/*
 * Reuses the sensitive-data tracking of SecuritySensVD and adds one report: when a deallocation
 * frees an lvalue that has a region in the current simulation state, that release is reported as a
 * dangerous usage of the value. The enforcer only swaps in this detector, so matcher setup and
 * tracking stay as in SecuritySensRuleEnforcer.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;

public class SecuritySensFreeRuleEnforcer extends SecuritySensRuleEnforcer {

	public SecuritySensFreeRuleEnforcer(AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams params, IRuleDescriptor descriptor) {
		super(params, descriptor);
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new SecuritySensitiveClearDataVD(state);
	}

	private class SecuritySensitiveClearDataVD extends SecuritySensVD {

		protected SecuritySensitiveClearDataVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		protected boolean canReportInsideOtherMethod() {
			return true;
		}

		@Override
		public void postSimulation(IPathElement element) {
			// The inherited step runs before the deallocation check, so its tracking for this
			// element is already done when the freed value is examined.
			super.postSimulation(element);
			if (element instanceof IDeallocation) {
				IDeallocation deallocation = (IDeallocation) element;
				ITyped deallocatedObj = deallocation.getDeallocatedObject();
				// The region is looked up even for a non-lvalue object; a null region means the
				// state has no region for it and nothing is reported.
				Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), deallocatedObj);
				if (deallocatedObj instanceof ILValue && region != null) {
					// Freeing the value is itself passed on as a dangerous usage, together with
					// the region found above.
					dangerousUsageFound((ILValue) deallocatedObj, region);
				}
			}
		}
	}
}
