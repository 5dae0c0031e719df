/*
 * Handles the "correctValue" attribute. It collects a parsed value constraint per parameter index
 * and one for the return value, then passes both to a correct-value descriptor. The base class
 * does the matching and collects the affected elements; these overrides add the "constraint"
 * property before the descriptor is built.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.CorrectValueMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ULValueConstraintParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The correctValue modeling attribute interpreter.
 */
public class CorrectValueInterpreter extends ModelAspectInterpreter {
	/**
	 * Keyed by parameter index; a second attribute on the same index replaces the earlier
	 * constraint.
	 */
	private Map<Integer, ILValueConstraint> _parametersConstraint= new HashMap<Integer, ILValueConstraint>();
	/**
	 * Stays null if no return attribute was seen for the current method.
	 */
	private ILValueConstraint _returnValueConstraint= null;
	
	@Override
	protected ModelAspectId getAspect(ModelAttribute attr) {
		return ModelAspectId.CORRECT_VALUE_MODEL;
	}

	@Override
	protected String getAttributeName() {
		return "correctValue"; //$NON-NLS-1$
	}

	@Override
	public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
		// Base processing runs first, and the constraint is added afterwards.
		super.interpret(paramElement, attr);
		setParameterValueConstraint(paramElement, ULValueConstraintParser.valueOf(attr.getProperty("constraint"), false)); //$NON-NLS-1$
	}

	@Override
	public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException {
		super.interpret(returnElement, attr);
		// When a method has several return attributes, the last one parsed wins.
		_returnValueConstraint= ULValueConstraintParser.valueOf(attr.getProperty("constraint"), false); //$NON-NLS-1$
	}

	private void setParameterValueConstraint(IMethodElement.Parameter paramElement, ILValueConstraint valueOf) {
		_parametersConstraint.put(paramElement.getIndex(), valueOf);
	}
	

	@Override
	public void clearState() {
		super.clearState();
		// A new map is allocated rather than cleared, so the map handed to the previous method's
		// descriptor is not emptied by the next begin.
		_parametersConstraint= new HashMap<Integer, ILValueConstraint>();
		_returnValueConstraint= null;
	}

	@Override
	protected ModelMethodDescriptor createMethodDescriptor(ModelAspectId aspect, AffectedElementsCollector affectedElements) throws ModelException {		
		// Hands over the current map itself, which is why clearState replaces it instead of
		// clearing it.
		return new CorrectValueMethodDescriptor(aspect, affectedElements.getParametersDescriptors(), affectedElements.getReturnedValueDescriptor(), affectedElements.getThisValueDescriptor(), _parametersConstraint, _returnValueConstraint);
	}
}
