/*
 * Records whether a method's return value carries the "non-null" attribute, and when it does,
 * reports one return-non-null descriptor with an empty parameter set. A second matching return
 * attribute on the same method is raised as a redefinition.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

import java.util.BitSet;

/**
 * The non null return model interpreter.
 */
public final class NonNullReturnInterpreter extends AbstractModelInterpreter {
	/**
	 * Reset to false by clearState on each begin.
	 */
	private boolean _returnNonNull= false;
	
	public NonNullReturnInterpreter() {
	}
	
	@Override
	public IModelDescriptor[] end() throws ModelException {
		// The parameter set is empty because this descriptor describes only the return value; the
		// flag passed is always true on this path.
		if (_returnNonNull)
			return new IModelDescriptor[] {new ModelMethodDescriptor(
					ModelAspectId.RETURN_NON_NULL,
					new BitSet(), _returnNonNull, false)};
		return IModelDescriptor.EMPTY;
	}
	
	@Override
	public boolean match(IMethodElement.Return returnElement, ModelAttribute attr) {
		// Only the "non-null" return attribute is matched; other return attributes are left
		// to other interpreters.
		return "non-null".equals(attr.getAttributeName()); //$NON-NLS-1$
	}
	
	@Override
	public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException {
		// Repeats the name test from match, so any call that goes through the base interpret
		// always passes it.
		if ("non-null".equals(attr.getAttributeName())) { //$NON-NLS-1$
			_returnNonNull= true;
		}
	}

	@Override
	protected boolean isModelRedefinition(IMethodElement methodElement,
			ModelAttribute attr) {
		// Consulted only after match succeeds, so a first "non-null" return attribute passes and a
		// second one throws.
		return methodElement instanceof IMethodElement.Return
				&& _returnNonNull;
	}
	
	@Override
	public void clearState() {
		_returnNonNull= false;
	}
	
}
