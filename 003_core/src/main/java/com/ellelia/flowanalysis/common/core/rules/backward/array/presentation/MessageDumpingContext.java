/*
 * Default strategy for the cause part of an array-bounds violation message: UOverflowMessageDumper
 * calls these hooks, and subclasses override them to change the wording. dumpCause is a template
 * that appends the initial message, then dumpHeader, then dumpCauseInterval, in that order. The
 * defaults add no prefix or header and pass the variable, constant index and interval text through
 * unchanged.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;
import com.ellelia.flowanalysis.common.core.rules.util.IntervalDumper;

public class MessageDumpingContext {

	public String getInitialCauseMessage() {
		return ""; //$NON-NLS-1$
	}

	public void dumpHeader(StringBuilder sb, String sIndex) {
		return;
	}

	public String dumpCauseVariable(String sCauseVariable) {
		return sCauseVariable;
	}

	public String dumpConstantIndex(String sIndex) {
		return sIndex;
	}

	public void dumpCauseInterval(StringBuilder sb, String sCauseInterval) {
		sb.append(sCauseInterval);
	}

	public String dumpCause(String sVariable, String sCauseInterval) {
		StringBuilder sb = new StringBuilder(getInitialCauseMessage());
		dumpHeader(sb, sVariable);
		dumpCauseInterval(sb, sCauseInterval);
		return sb.toString();
	}

	/**
	 * Tracked regions take precedence over a constant index and are dumped with the infinite
	 * interval dumper; when neither applies the result is null, so callers have to handle null.
	 */
	public String dumpTrackedRegions(BoundsCheckingRuleState state, String sTrackedRegions) {
		if (sTrackedRegions != null) {
			return UOverflowMessageDumper.dumpIndexInterval(state, sTrackedRegions, IntervalDumper.INFINITE_INTERVAL_DUMPER);
		}

		if (state.isConstantIndex()) {
			return UOverflowMessageDumper.dumpExpression(state, state.getIndexExpression());
		}

		return null;
	}

	public IntervalDumper getErrorMessageIntervalDumper() {
		return IntervalDumper.FINITE_INTERVAL_DUMPER;
	}

}
