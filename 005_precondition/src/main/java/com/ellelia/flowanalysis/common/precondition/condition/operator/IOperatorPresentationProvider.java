/*
 * Gives display texts for the throw and instanceof condition operators and their negations.
 */
package com.ellelia.flowanalysis.common.precondition.condition.operator;

public interface IOperatorPresentationProvider {
	String getThrowPresentation();

	String getNotThrowPresentation();

	String getInstanceofPresentation();

	String getNotInstanceofPresentation();
}
