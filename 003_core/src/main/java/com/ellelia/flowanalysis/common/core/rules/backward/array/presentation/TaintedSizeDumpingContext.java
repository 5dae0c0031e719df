/*
 * Variant for an unknown array size: it has no leading where-text and no quoted variable, so the
 * cause starts directly with the unknown-value text.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

public final class TaintedSizeDumpingContext extends TaintedIndexDumpingContext {
	
	private TaintedSizeDumpingContext() {
		// do nothing - hidden
	}
	
	public String getInitialCauseMessage() {
		return ""; //$NON-NLS-1$
	}

	protected void dumpIndexInHeader(StringBuilder sb, String variable) {
		return;
	}

	public static final MessageDumpingContext DUMPER = new TaintedSizeDumpingContext();
}
