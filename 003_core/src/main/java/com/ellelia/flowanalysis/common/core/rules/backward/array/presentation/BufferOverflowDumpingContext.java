/*
 * Message context for buffer-overflow reports, shared through the single INSTANCE.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

import com.ellelia.flowanalysis.common.core.rules.util.IntervalDumper;

public class BufferOverflowDumpingContext extends MessageDumpingContext {

	protected BufferOverflowDumpingContext() {
		// do nothing - hidden
	}
	
	/**
	 * For a constant index "5" the cause reads "= 5"; UOverflowMessageDumper asks for it only when
	 * the allowed index span is known.
	 */
	public String dumpConstantIndex(String sIndex) {
		return "= " + sIndex; //$NON-NLS-1$
	}
	
	public IntervalDumper getErrorMessageIntervalDumper() {
		return BufferOverflowIntervalDumper.DUMPER;
	}
	
	public static final MessageDumpingContext INSTANCE = new BufferOverflowDumpingContext();
}
