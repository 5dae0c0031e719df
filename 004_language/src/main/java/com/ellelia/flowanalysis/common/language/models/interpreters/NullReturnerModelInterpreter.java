/*
 * Marks methods whose return element carries the "null" attribute and reports them with a
 * descriptor that holds only the return-null aspect. A second such attribute on the same method is
 * a redefinition.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.DummyModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;

/**
 * The interpreter for methods whose return value can be null.
 */
public class NullReturnerModelInterpreter extends AbstractModelInterpreter {

	private boolean _canReturnNull= false;
	
	@Override
	public IModelDescriptor[] end() {
		if (_canReturnNull)
			return new IModelDescriptor[] {new DummyModelDescriptor(ModelAspectId.RETURN_NULL_MODEL)};
		return IModelDescriptor.EMPTY;
	}
	
	@Override
	public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) {
		// Set without checking the name, because match has already filtered on "null".
		_canReturnNull= true;
	}
	
	@Override
	public boolean match(IMethodElement.Return returnElement, ModelAttribute attr) {
		return "null".equals(attr.getAttributeName()); //$NON-NLS-1$
	}
	
	@Override
	public void clearState() {
		_canReturnNull= false;
	}

	@Override
	protected final boolean isModelRedefinition(IMethodElement methodElement,
			ModelAttribute attr) {
		// The element kind is not checked because the base class asks this only after a match, and
		// only return elements can match here.
		return _canReturnNull;
	}
	
}
