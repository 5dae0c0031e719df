/*
 * Collects, for each aspect that a subclass derives from a model attribute, how a method's
 * parameters, return value and `this` are affected, then turns each aspect's collection into a
 * method descriptor. Each `match` accepts an attribute only when its name equals
 * `getAttributeName()`. Each `interpret` then finds or creates the collector for `getAspect(attr)`
 * and records the affected-value kind read from the attribute's "object" property. A second
 * assignment to the same slot calls `throwRedefinitionException`. `end()` emits one
 * `ModelMethodDescriptor` per aspect found, and `clearState()` empties the map so that collections
 * from one run do not leak into the next.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.models.interpreters.AbstractModelInterpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ModelAspectInterpreter extends AbstractModelInterpreter {
	
	private static final String _ARG = "arg";
	private static final String _ARG_DEREF = "*arg";
	private static final String _ARG_DOUBLE_DEREF = "**arg";
	/**
	 * Per-aspect collectors shared by every `interpret` call until `clearState()`; one aspect
	 * gathers the parameter, return and `this` entries from many attributes.
	 */
	private final Map<ModelAspectId,AffectedElementsCollector> _foundDescriptors;

	public ModelAspectInterpreter() {
		_foundDescriptors = new HashMap<ModelAspectId,AffectedElementsCollector>();
	}

	@Override
	public void clearState() {
		_foundDescriptors.clear();
	}

	@Override
	public IModelDescriptor[] end() throws ModelException {
		// The array has one slot per distinct aspect; its order follows `HashMap` iteration, so
		// callers must not rely on it.
		IModelDescriptor[] result = new IModelDescriptor[_foundDescriptors.size()];
		int i = 0;
		for (Map.Entry<ModelAspectId,AffectedElementsCollector> entry : _foundDescriptors.entrySet()) {
			result[i++] = createMethodDescriptor(entry.getKey(), entry.getValue());
		}
		return result;
	}

	@Override
	public boolean match(IMethodElement.Parameter paramElement, ModelAttribute attr) {
		return getAttributeName().equals(attr.getAttributeName());
	}

	@Override
	public void interpret(IMethodElement.Parameter paramElement, ModelAttribute attr) throws ModelException {
		final AffectedElementsCollector collector = getCollector(attr);
		if (collector != null) {
			// False means this parameter index was already given a non-default descriptor for the
			// same aspect.
			if (!collector.setParameterDescriptor(getLValueDescriptor(attr), paramElement.getIndex())) {
				throwRedefinitionException(paramElement, attr);
			}
		}
	}

	@Override
	public boolean match(IMethodElement.Return returnElement, ModelAttribute attr) {
		return getAttributeName().equals(attr.getAttributeName());
	}

	@Override
	public void interpret(IMethodElement.Return returnElement, ModelAttribute attr) throws ModelException {
		final AffectedElementsCollector collector = getCollector(attr);
		if (collector != null) {
			if (!collector.setReturnedValueDescriptor(getLValueDescriptor(attr))) {
				throwRedefinitionException(returnElement, attr);
			}
		}
	}

	@Override
	public boolean match(IMethodElement.This thisElement, ModelAttribute attr) {
		return getAttributeName().equals(attr.getAttributeName());
	}

	@Override
	public void interpret(IMethodElement.This thisElement, ModelAttribute attr) throws ModelException {
		final AffectedElementsCollector collector = getCollector(attr);
		if (collector != null) {
			if (!collector.setThisValueDescriptor(getLValueDescriptor(attr))) {
				throwRedefinitionException(thisElement, attr);
			}
		}
	}

	protected abstract ModelAspectId getAspect(ModelAttribute attr);

	protected abstract String getAttributeName();

	protected ModelMethodDescriptor createMethodDescriptor(ModelAspectId aspect, AffectedElementsCollector affectedElements) throws ModelException {
		return new ModelMethodDescriptor(aspect, affectedElements.getParametersDescriptors(), affectedElements.getReturnedValueDescriptor(), affectedElements.getThisValueDescriptor());
	}

	/**
	 * The "object" property picks the level of indirection: a missing property or "arg" gives
	 * AFFECTED, "*arg" gives DEREF_AFFECTED, "**arg" gives DOUBLE_DEREF_AFFECTED. Any other text,
	 * even "***arg", throws an unchecked `IllegalArgumentException` rather than a
	 * `ModelException`.
	 */
	protected IMethodDescriptor.LValueDescriptor getLValueDescriptor(final ModelAttribute attr) {
		String sArg = attr.getProperty("object");
		if (sArg == null || _ARG.equals(sArg)) {
			return IMethodDescriptor.LValueDescriptor.AFFECTED;
		}
		else if (_ARG_DEREF.equals(sArg)) {
			return IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED;
		}
		else if (_ARG_DOUBLE_DEREF.equals(sArg)) {
			return IMethodDescriptor.LValueDescriptor.DOUBLE_DEREF_AFFECTED;
		}
		else {
			throw new IllegalArgumentException("Improper value of 'object' attribute for method"+getMethod()+" : "+sArg);
		}
	}

	/**
	 * The collector also treats this value as "not yet set". Storing it therefore does not block a
	 * later attribute for the same slot.
	 */
	protected IMethodDescriptor.LValueDescriptor getDefaultValueDescriptor() {
		return IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;
	}

	private AffectedElementsCollector getCollector(ModelAttribute attr) {
		ModelAspectId aspect = getAspect(attr);
		// A null aspect makes the `interpret` methods ignore the attribute without recording
		// anything.
		if (aspect == null) {
			return null;
		}
		AffectedElementsCollector result = _foundDescriptors.get(aspect);
		if (result == null) {
			result = new AffectedElementsCollector(getDefaultValueDescriptor());
			_foundDescriptors.put(aspect,result);
		}
		return result;
	}

	/**
	 * Holds one aspect's descriptors; every slot starts at the default value, and only a slot
	 * still at the default can be overwritten.
	 */
	protected final static class AffectedElementsCollector {

		private final IMethodDescriptor.LValueDescriptor _defaultValue;
		private final ArrayList<IMethodDescriptor.LValueDescriptor> _parametersDescriptors;
		private IMethodDescriptor.LValueDescriptor _returnedValueDescriptor;
		private IMethodDescriptor.LValueDescriptor _thisValueDescriptor;

		public AffectedElementsCollector(IMethodDescriptor.LValueDescriptor defaultValue) {
			_parametersDescriptors = new ArrayList<IMethodDescriptor.LValueDescriptor>();
			_defaultValue = defaultValue;
			_returnedValueDescriptor = _defaultValue;
			_thisValueDescriptor = _defaultValue;
		}

		public boolean setParameterDescriptor(IMethodDescriptor.LValueDescriptor descriptor, int parameterIndex) {
			// Pads the list up to the requested index with defaults. For example, index 2 on an
			// empty list adds three defaults, so parameters 0 and 1 stay default unless set later.
			// A negative index adds nothing, and the following `get` then throws.
			while (_parametersDescriptors.size() < parameterIndex+1) {
				_parametersDescriptors.add(_defaultValue);
			}
			if (_parametersDescriptors.get(parameterIndex) != _defaultValue) {
				return false;
			}
			_parametersDescriptors.set(parameterIndex,descriptor);
			return true;
		}

		public IMethodDescriptor.LValueDescriptor[] getParametersDescriptors() {
			// The array length is one more than the highest index ever set; parameters beyond it
			// have no entry at all.
			return _parametersDescriptors.toArray(new IMethodDescriptor.LValueDescriptor[_parametersDescriptors.size()]);
		}

		public boolean setReturnedValueDescriptor(IMethodDescriptor.LValueDescriptor descriptor) {
			// Same single-assignment rule as for parameters, so a second return attribute for this
			// aspect is refused.
			if (!_returnedValueDescriptor.equals(_defaultValue)) {
				return false;
			}
			_returnedValueDescriptor = descriptor;
			return true;
		}

		public IMethodDescriptor.LValueDescriptor getReturnedValueDescriptor() {
			return _returnedValueDescriptor;
		}

		public boolean setThisValueDescriptor(IMethodDescriptor.LValueDescriptor descriptor) {
			if (_thisValueDescriptor!=_defaultValue)
				return false;
			_thisValueDescriptor = descriptor;
			return true;
		}
		
		public IMethodDescriptor.LValueDescriptor getThisValueDescriptor() {
			return _thisValueDescriptor;
		}

	}

}
