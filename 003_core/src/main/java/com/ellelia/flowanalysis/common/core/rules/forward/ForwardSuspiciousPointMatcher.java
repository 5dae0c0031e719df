/*
 * Matches suspicious points for forward rules, moving tracked regions forward through the shared
 * ForwardTransferProvider instance. Its point description is CP once a violation exists, C when
 * only a suspicious point was found, and N otherwise.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;

public class ForwardSuspiciousPointMatcher extends SuspiciousPointMatcher {

	public ForwardSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
		super(ruleState);
	}

	public final ITransferProvider getTransferProvider() {
		return ForwardTransferProvider.INSTANCE;
	}

	protected String getPointDescription() {
		return hasViolation() ? "CP" : (suspiciousPointFound() ? "C" : "N"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
