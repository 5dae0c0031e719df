/*
 * Handles the "handler" attribute. While the base class collects the affected elements, it records
 * a "type" property from parameter attributes, and it requires that type when building the
 * handler-requirements descriptor. Only parameter attributes can supply the type.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.HandlerRequirementsDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IncompleteModelException;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

/**
 * The handler modeling attribute interpreter. 
 */
public class HandlerRequirementsInterpreter extends ModelAspectInterpreter {
	
	/**
	 * Null until a parameter attribute carries "type"; it is reset for each method by clearState.
	 */
	private String _sType= null;

	@Override
	protected ModelAspectId getAspect(ModelAttribute attr) {
		return ModelAspectId.HANDLER;
	}

	@Override
	protected String getAttributeName() {
		return "handler"; //$NON-NLS-1$
	}

	@Override
	public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
		final String sType= attr.getProperty("type"); //$NON-NLS-1$
		// A parameter without "type" does not erase an earlier value, so the last non-null type
		// wins, for example "A" then absent gives "A".
		if (sType != null)
			_sType= sType;
		// The type is recorded before base processing.
		super.interpret(paramElement, attr);
	}

	@Override
	public void clearState() {
		super.clearState();
		_sType= null;
	}

	@Override
	protected ModelMethodDescriptor createMethodDescriptor(ModelAspectId aspect, AffectedElementsCollector affectedElements) throws ModelException {
		// A method with handler attributes but no type fails only here, at descriptor creation,
		// not while interpreting.
		if (_sType == null)
			throw new IncompleteModelException("Property 'type' should be defined"); //$NON-NLS-1$
		return new HandlerRequirementsDescriptor(aspect, affectedElements.getParametersDescriptors(), affectedElements.getReturnedValueDescriptor(), affectedElements.getThisValueDescriptor(), _sType);
	}
	
}
