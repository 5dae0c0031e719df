/*
 * Supplies phrase-style texts for the throw and instanceof operators and their negations, for
 * reading conditions as English words.
 */
package com.ellelia.flowanalysis.common.precondition.condition.operator;

public class CtestOperatorPresentationProvider implements IOperatorPresentationProvider {
	@Override
	public String getThrowPresentation() {
		return "throws"; //$NON-NLS-1$
	}

	@Override
	public String getNotThrowPresentation() {
		return "does not throw"; //$NON-NLS-1$
	}

	@Override
	public String getInstanceofPresentation() {
		return "is instance of"; //$NON-NLS-1$
	}

	@Override
	public String getNotInstanceofPresentation() {
		return "is not instance of"; //$NON-NLS-1$
	}
}
