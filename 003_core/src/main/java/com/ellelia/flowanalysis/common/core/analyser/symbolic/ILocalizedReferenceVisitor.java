/*
 * Callback type taken by IEnvironment.visitLocalizedReferences, receiving one localized reference
 * per call.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

public interface ILocalizedReferenceVisitor {
	void visitLocalizedReference( LocalizedReference reference);
}
