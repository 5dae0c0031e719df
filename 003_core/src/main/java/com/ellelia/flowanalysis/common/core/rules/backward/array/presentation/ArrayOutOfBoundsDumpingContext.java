/*
 * Base for out-of-bounds contexts: the cause message starts with the where-text from Messages, and
 * a constant index adds nothing.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array.presentation;

import com.ellelia.flowanalysis.common.core.rules.Messages;

abstract class ArrayOutOfBoundsDumpingContext extends MessageDumpingContext {

	public String getInitialCauseMessage() {
		return Messages.ARRAY_INDEX_OUT_OF_BOUNDS_RULE_MESSAGE_WHERE;
	}
	
	public String dumpConstantIndex(String sIndex) {
		return ""; //$NON-NLS-1$
	}
}
