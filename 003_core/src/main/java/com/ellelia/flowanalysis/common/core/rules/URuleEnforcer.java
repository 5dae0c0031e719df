/*
 * Builds display ids for a rule enforcer and its sub-enforcers and uses them to name UProfiler
 * meters, so timings are grouped per rule.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

public final class URuleEnforcer {

	private URuleEnforcer() {
	}

	public static final String AGGRESSIVE_MODE_NAME = "aggressiveMode"; //$NON-NLS-1$

	/**
	 * A nonzero descriptor ordinal is appended in parentheses: id R with ordinal 2 shows as R(2),
	 * and ordinal 0 shows as plain R.
	 */
	private static String getRuleIdToShow(IRuleDescriptor descriptor) {
		return descriptor.getRuleDescription().getRuleId() +
				(descriptor.getDecriptorOrdinalNumber() == 0 ? "" : "(" + descriptor.getDecriptorOrdinalNumber() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Joins the main id and each sub-enforcer id with '+', for example R+S(1).
	 */
	private static String getRuleId(IRuleEnforcer ruleEnforcer) {
		StringBuilder ruleIdBuilder = new StringBuilder(getRuleIdToShow(ruleEnforcer.getDescriptor()));
		for (IRuleEnforcer subEnforcer : ruleEnforcer.getSubEnforcers()) {
			ruleIdBuilder.append("+").append(getRuleIdToShow(subEnforcer.getDescriptor())); //$NON-NLS-1$
		}
		return ruleIdBuilder.toString();
	}

	/**
	 * The label is the combined id, then " : ", then the caller's description.
	 */
	public static PerformanceMeter getMeter(IRuleEnforcer ruleEnforcer, String description) {
		return UProfiler.getMeter(getRuleId(ruleEnforcer) + " : " + description); //$NON-NLS-1$
	}

	public static PerformanceMeter getImportantMeter(IRuleEnforcer ruleEnforcer, String description) {
		return UProfiler.getImportantMeter(getRuleId(ruleEnforcer) + " : " + description); //$NON-NLS-1$
	}

	public static PerformanceMeter getRuleMeter(IRuleEnforcer ruleEnforcer) {
		return UProfiler.getRuleMeter("FA rule: " + getRuleId(ruleEnforcer)); //$NON-NLS-1$
	}

	public static PerformanceMeter getViolationSearchMeter(IRuleEnforcer ruleEnforcer) {
		return UProfiler.getMeter(getRuleId(ruleEnforcer) + ": violation search [inc0]"); //$NON-NLS-1$

	}
}
