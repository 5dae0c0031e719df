/*
 * Abstract unchecked base for exceptions raised during symbolic simulation, offering a shared
 * helper that builds a two-part message from a fixed head line and a formatted detail line.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.ParasoftRuntimeException;

public abstract class SymbolicSimulationException extends ParasoftRuntimeException {

	private static final long serialVersionUID = -1L;

	protected SymbolicSimulationException(String sMessage) {
		super(sMessage);
	}

	protected SymbolicSimulationException(String constantMessage, Object additionalInfo) {
		super(constantMessage, additionalInfo);
	}

	/**
	 * Fills the template's placeholders from aParameters first, then joins the head and the result
	 * as separate lines.
	 */
	public static String formatMessageWithHead(String sHeadMessage, String sTemplateMessage,
			Object[] aParameters) {
		String sInformationMessage = UFormat.format(sTemplateMessage, aParameters);
		return ParasoftException.createLineSeparatedMessage(sHeadMessage, sInformationMessage);
	}
}
