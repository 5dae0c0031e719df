package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;

/**
 * Defines methods that interpret the model attribute into model descriptor.
 */
public interface IModelInterpreter {

	/**
	 * Shared zero-length array, used in place of null when there are no interpreters.
	 */
	IModelInterpreter[] EMPTY= new IModelInterpreter[0];

	/**
	 * Starts interpreting the models of the given method.
	 */
	void begin(IModelMethod method);

	/**
	 * Finishes interpreting and returns the collected model descriptors.
	 */
	IModelDescriptor[] end() throws ModelException;

	/**
	 * Interprets the model attribute of the given method element.
	 */
	void interpret(IMethodElement methodElement, ModelAttribute attr) throws ModelException;

}
