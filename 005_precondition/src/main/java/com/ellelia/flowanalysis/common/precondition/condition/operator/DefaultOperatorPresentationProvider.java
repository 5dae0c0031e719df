/*
 * Supplies symbolic texts for the four non-binary condition operators, each negated form being its
 * positive text prefixed with an exclamation mark.
 */
package com.ellelia.flowanalysis.common.precondition.condition.operator;

public class DefaultOperatorPresentationProvider implements IOperatorPresentationProvider {
	@Override
	public String getThrowPresentation() {
		return "throw"; //$NON-NLS-1$
	}

	@Override
	public String getNotThrowPresentation() {
		return "!throw"; //$NON-NLS-1$
	}

	@Override
	public String getInstanceofPresentation() {
		return "instanceof"; //$NON-NLS-1$
	}

	@Override
	public String getNotInstanceofPresentation() {
		return "!instanceof"; //$NON-NLS-1$
	}
}
