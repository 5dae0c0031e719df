/*
 * Chooses the builder from the global method-call-description flag: the wrapped, id-linked builder
 * when the flag is set, the flat one otherwise, created new on each call.
 */
package com.ellelia.flowanalysis.common.precondition.io.vardescs;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;

public class VariableDescriptionBuilderProvider {

	public static IVariableDescriptionBuilder createBuilder() {
		if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			return new WrappedVariableDescriptionBuilder();
		} else {
			return new UnwrappedVariableDescriptionBuilder();
		}
	}

}
