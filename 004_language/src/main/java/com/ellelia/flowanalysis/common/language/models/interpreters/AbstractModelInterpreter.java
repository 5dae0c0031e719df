/*
 * Base class for interpreters that turn a method's model attributes into descriptors. The method
 * being modeled is stored by begin, which then calls clearState so that nothing from the previous
 * method carries over. For each element, interpret asks the element to match against this
 * interpreter. If it matches, the redefinition check runs, and then the element dispatches back to
 * the typed interpret overload. Every typed match defaults to false and every typed interpret does
 * nothing, so a subclass handles only the element kinds it overrides. Subclasses must also supply
 * end and clearState.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelRedefinitionException;

/**
 * The model interpreter convert the model element and model attribute into model descriptor.
 */
abstract public class AbstractModelInterpreter implements IModelInterpreter {
	/**
	 * Null until begin is called; its only other use here is as context for the redefinition
	 * exception.
	 */
	private IModelMethod _method= null;
	
	@Override
	public void begin(IModelMethod method) {
		_method= method;
		// Runs after the method is stored so that subclasses resetting per-method state can
		// already see the new method.
		clearState();
	}
	
	public final IModelMethod getMethod() {
		return _method;
	}
	
	@Override
	public void interpret(IMethodElement methodElement, ModelAttribute attr) throws ModelException {
		if (match(methodElement, attr)) {
			// The check runs before dispatch so that it compares against the state left by earlier
			// attributes; checked after dispatch, it would see the current attribute's own change.
			if (isModelRedefinition(methodElement, attr)) {
				throwRedefinitionException(methodElement, attr);
			}
			methodElement.dispatch(this, attr);
		}
	}
	
	/**
	 * The model interpreter filters interpreted model elements.
	 * 
	 * @param methodElement
	 * @param attr
	 * @return use interpreter to process methodElement
	 */
	protected boolean match(IMethodElement methodElement, ModelAttribute attr) {
		// The element picks which typed overload below applies; a subclass can override this to
		// filter on the raw element instead.
		return methodElement.match(this, attr);
	}
	
	/**
	 * Called from begin for each new method; it must reset everything that end reads.
	 */
	abstract public void clearState();
	
	/**
	 * Returning false here keeps element kinds that a subclass does not override from ever
	 * reaching interpret.
	 */
	public boolean match(IMethodElement.Method method, ModelAttribute attr) {
		return false;
	}
	
	public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr) {
		return false;
	}
	
	public boolean match(IMethodElement.Return returnElement, ModelAttribute attr) {
		return false;
	}
	
	public boolean match(IMethodElement.Throws throwElement, ModelAttribute attr) {
		return false;
	}
	
	public boolean match(IMethodElement.This thisElement, ModelAttribute attr) {
		return false;
	}
	
	public void interpret(IMethodElement.Method method, ModelAttribute attr) throws ModelException {
	}
	
	public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
	}
	
	public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException {
	}
	
	public void interpret(IMethodElement.This thisElement, ModelAttribute attr) throws ModelException {
	}
	
	public void interpret(IMethodElement.Throws throwElement, ModelAttribute attr) throws ModelException {
	}
	
	protected boolean isModelRedefinition(IMethodElement methodElement, ModelAttribute attr) {
		// By default, no repeat of an attribute is treated as an error.
		return (false);
	}
	
	protected final void throwRedefinitionException(IMethodElement methodElement, ModelAttribute attr) throws ModelRedefinitionException {
		// Final, so every interpreter reports redefinitions with the same method, element and
		// attribute triple.
		throw new ModelRedefinitionException(_method, methodElement, attr);
	}

}
