/*
 * Configures the shared aspect interpreter to handle the "const" attribute and map it to the
 * constant-model aspect. All matching, collecting and descriptor creation come from the base
 * class.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;

/**
 * The interpreter for the const modeling attribute.
 */
public class ConstantModelInterpreter extends ModelAspectInterpreter {

	@Override
	protected ModelAspectId getAspect(ModelAttribute attr) {
		// The same aspect is used no matter which attribute is passed.
		return ModelAspectId.CONST_MODEL;
	}

	@Override
	protected String getAttributeName() {
		return "const"; //$NON-NLS-1$
	}
	
}
