/*
 * Marks parameters that carry the "non-null" attribute as a set of bit positions indexed by
 * parameter index. end turns a non-empty set into one parameter-non-null descriptor. A second
 * "non-null" on the same parameter is reported as a redefinition by the base interpret before any
 * bit changes.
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
 * The non null parameter model interpreter.
 */
public final class NonNullParameterInterpreter extends AbstractModelInterpreter {
	/**
	 * Bit i is set when parameter i is non-null; the same BitSet is reused across methods and
	 * cleared on each begin.
	 */
	private final BitSet _nonNullParameters= new BitSet();
	
	public NonNullParameterInterpreter() {
	}
	
	@Override
	public final IModelDescriptor[] end() throws ModelException {
		// A copy of the BitSet goes into the descriptor, so clearState on the next begin leaves
		// what that descriptor holds.
		if (!_nonNullParameters.isEmpty())
			return new IModelDescriptor[] {new ModelMethodDescriptor(
					ModelAspectId.PARAMETER_NON_NULL, 
					(BitSet) _nonNullParameters.clone(), 
					false, false)};
		// With no marked parameters, no descriptor is produced.
		return IModelDescriptor.EMPTY;
	}
	
	@Override
	public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr) {
		// Any parameter whose attribute is named "non-null" is accepted; the other element kinds
		// keep the base default of false.
		return "non-null".equals(attr.getAttributeName()); //$NON-NLS-1$
	}
	
	@Override
	public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
		// For example, attributes on parameters 0 and 2 leave bits {0, 2} set.
		_nonNullParameters.set(paramElement.getIndex());
	}

	@Override
	protected boolean isModelRedefinition(IMethodElement methodElement,
			ModelAttribute attr) {
		// True only when this parameter's bit is already set, so marking a different parameter is
		// never flagged.
		return methodElement instanceof IMethodElement.Parameter
				&& _nonNullParameters.get(((IMethodElement.Parameter)methodElement).getIndex());
	}
	
	@Override
	public void clearState() {
		_nonNullParameters.clear();
	}
	
}
