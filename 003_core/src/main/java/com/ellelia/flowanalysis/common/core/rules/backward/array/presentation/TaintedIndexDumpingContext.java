/*
 * Builds cause messages for an index whose value is unknown, on top of the out-of-bounds base. The
 * header quotes the index variable and then appends the unknown-value text. The interval part gets
 * the possibly-text prefix only when it is non-empty. Subclasses can drop the quoted variable by
 * overriding dumpIndexInHeader.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;
import com.ellelia.flowanalysis.common.core.rules.util.IntervalDumper;

public class TaintedIndexDumpingContext extends ArrayOutOfBoundsDumpingContext {

	protected TaintedIndexDumpingContext() {
		// do nothing - hidden
	}
	
	/**
	 * Returns empty text, so the index interval that UOverflowMessageDumper dumps carries no
	 * variable name.
	 */
	public String dumpCauseVariable(String sVariable) {
		return ""; //$NON-NLS-1$
	}

	public void dumpHeader(StringBuilder sb, String sVariable) {
		dumpIndexInHeader(sb, sVariable);
		sb.append(Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE_UNKNOWN_VALUE);
	}

	protected void dumpIndexInHeader(StringBuilder sb, String sVariable) {
		sb.append("\""); //$NON-NLS-1$
		sb.append(sVariable);
		sb.append("\""); //$NON-NLS-1$
		sb.append(" "); //$NON-NLS-1$
	}

	/**
	 * Returns the tracked regions unchanged, null included, without the base class's fallback to a
	 * constant index.
	 */
	public String dumpTrackedRegions(BoundsCheckingRuleState state, String trackedRegions) {
		return trackedRegions;
	}

	public void dumpCauseInterval(StringBuilder sb, String sCauseInterval) {
		// An empty interval gets no prefix; for example, a constant index with an unknown span
		// yields empty cause text.
		if (sCauseInterval.length() > 0) {
			sb.append(Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE_POSSIBLY);
		}
		super.dumpCauseInterval(sb, sCauseInterval);
	}
	
	public IntervalDumper getErrorMessageIntervalDumper() {
		return IntervalDumper.INFINITE_INTERVAL_DUMPER;
	}

	public static final MessageDumpingContext INSTANCE = new TaintedIndexDumpingContext();
}
