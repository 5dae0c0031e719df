/*
 * Combines several interpreters so that callers can drive them as one. begin and interpret are
 * forwarded to each child in array order, and each child filters elements with its own match. end
 * merges the children's descriptors into a single set, so duplicates under the descriptors' equals
 * collapse into one entry and array order is not kept.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodElement;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAttribute;
import com.ellelia.flowanalysis.common.language.models.ModelException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * The model interpreter that delegates to a set of interpreters.
 */
public class CompositeModelInterpreter implements IModelInterpreter {

	/**
	 * Array order is the order in which children receive each call.
	 */
	private final IModelInterpreter[] _aInterpreters;
	
	protected CompositeModelInterpreter(IModelInterpreter[] aInterpreters) {
		_aInterpreters = aInterpreters;
	}
	
	/**
	 * Returns the single interpreter itself, or a composite of all given interpreters.
	 */
	public static IModelInterpreter create(IModelInterpreter... aInterpreters) {
		// A single interpreter is returned unwrapped to save a layer of delegation; an empty or
		// longer array is wrapped, and an empty one yields EMPTY from end.
		if (aInterpreters.length == 1)
			return aInterpreters[0];
		return new CompositeModelInterpreter(aInterpreters);
	}
	
	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter#begin(com.ellelia.flowanalysis.common.language.IModelMethod)
	 */
	@Override
	public void begin(IModelMethod method) {
		// Each child needs begin before its interpret calls, because AbstractModelInterpreter
		// children reset their state here.
		for (int i = 0; i < _aInterpreters.length; i++)
			_aInterpreters[i].begin(method);
	}
	
	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter#end()
	 */
	@Override
	public IModelDescriptor[] end() throws ModelException {
		// Two children returning equal descriptors end up as one entry, so the result can be
		// shorter than the sum of the children's arrays.
		Collection<IModelDescriptor> result= new HashSet<IModelDescriptor>();
		for (int i = 0; i < _aInterpreters.length; i++)
			result.addAll(Arrays.asList(_aInterpreters[i].end()));
		final int size= result.size();
		// With no descriptors, the shared EMPTY constant is returned instead of a new zero-length
		// array.
		return (size == 0) ? (IModelDescriptor.EMPTY) : (result.toArray(new IModelDescriptor[size]));
	}
	
	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter#interpret(com.ellelia.flowanalysis.common.language.models.IMethodElement, com.ellelia.flowanalysis.common.language.models.ModelAttribute)
	 */
	@Override
	public void interpret(IMethodElement methodElement, ModelAttribute attr) throws ModelException {
		// Each child sees every element; an exception from one child stops the later children from
		// seeing this element.
		for (int i = 0; i < _aInterpreters.length; i++)
			_aInterpreters[i].interpret(methodElement, attr);
	}
}
