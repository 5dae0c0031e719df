/*
 * Interval dumper for buffer-overflow messages, handed out through the shared DUMPER and used by
 * BufferOverflowDumpingContext.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.core.rules.util.IntervalDumper;

public class BufferOverflowIntervalDumper extends IntervalDumper {
	
	protected BufferOverflowIntervalDumper() {
		// do nothing - hidden
	}

	/**
	 * Supplies ASSIGN as the equality operator for the base dumper.
	 */
	protected Operator getEqualsOperator() {
		return Operator.ASSIGN;
	}

	/**
	 * Yields empty text in place of the index variable name.
	 */
	public String dumpIndexVariable(String sVariable) {
		return ""; //$NON-NLS-1$
	}

	public static final IntervalDumper DUMPER = new BufferOverflowIntervalDumper();
}
