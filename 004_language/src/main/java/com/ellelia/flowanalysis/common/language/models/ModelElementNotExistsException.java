/*
 * Reports that no language element corresponds to a given model element or general type. Both
 * constructors put the same text in the message, followed by the argument's string form.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;

public class ModelElementNotExistsException extends LanguageModelException {

	private static final long serialVersionUID = -5342041462521799625L;

	public ModelElementNotExistsException(final IModelElement original) {
		super("Can't find language element for model element: " + original);
	}
	
	public ModelElementNotExistsException(final IModelGeneralType original) {
		super("Can't find language element for model element: " + original);
	}

}
