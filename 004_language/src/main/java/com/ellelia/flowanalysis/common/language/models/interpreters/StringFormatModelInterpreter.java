/*
 * Binds the "string-format" attribute name to the STRING_FORMAT aspect and leaves all matching and
 * interpretation to ModelAspectInterpreter.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;

public class StringFormatModelInterpreter extends ModelAspectInterpreter
{
	//----------------------------------------------------------------------
	// ModelAspectInterpreter-related methods
	//----------------------------------------------------------------------
	
	@Override
	protected ModelAspectId getAspect(ModelAttribute attr)
	{
		// The aspect is fixed, whatever attribute is passed.
		return ModelAspectId.STRING_FORMAT;
	}

	@Override
	protected String getAttributeName()
	{
		return "string-format"; //$NON-NLS-1$
	}

}
