/*
 * Keeps a static registry from ModelAspectId to the interpreter that handles it. The static block
 * fills it when the class loads, and several aspects share one instance, such as the three throws
 * aspects and all resource aspects. registerInterpreter can add or replace entries later.
 * getModelInterpreters looks up each requested aspect and returns the distinct interpreters found.
 */
package com.ellelia.flowanalysis.common.language.models.interpreters;

import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataModelInterpreter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public final class UModelInterpreter
{
	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private UModelInterpreter()
	{
	}
	
	public static IModelInterpreter[] getModelInterpreters(ModelAspectId... aspects)
	{
		// A set, so an interpreter shared by several requested aspects is returned once. For
		// example, THROWS_MODEL plus ALWAYS_THROWS_MODEL gives a one-element array. The array
		// order follows the HashSet, not the order of the arguments.
		Collection<IModelInterpreter> result = new HashSet<>();
	
		for (ModelAspectId aspect : aspects) {
			IModelInterpreter i = _ASPECT2INTERPRETER.get(aspect);
			// One unregistered aspect aborts the whole call with NoSuchElementException and
			// returns nothing partial; with no aspects passed, the result is an empty array.
			if (i == null)
				throw new NoSuchElementException("No interpreter for " + aspect + " registered"); //$NON-NLS-1$ //$NON-NLS-2$

			result.add(i);
		}
		
		return result.toArray(new IModelInterpreter[result.size()]);
	}

	public static void registerInterpreter(ModelAspectId aspect, IModelInterpreter interpreter)
	{
		// put replaces an existing mapping, so this can override a built-in interpreter;
		// ConcurrentHashMap rejects a null aspect or interpreter with NullPointerException.
		_ASPECT2INTERPRETER.put(aspect, interpreter);
	}

	//----------------------------------------------------------------------
	// Member data
	//----------------------------------------------------------------------
	
	private final static Map<ModelAspectId, IModelInterpreter> _ASPECT2INTERPRETER = new ConcurrentHashMap<>();
	/**
	 * Built with the INITIALIZER_MODEL aspect and the attribute string "initializer", and
	 * registered under that aspect below.
	 */
	private final static SimpleModelAspectInterpreter _INITIALIZER_INTERPRETER = new SimpleModelAspectInterpreter(ModelAspectId.INITIALIZER_MODEL, "initializer"); //$NON-NLS-1$
	
	/**
	 * Static initializers run in textual order, so both fields above are already set when this
	 * block fills the map.
	 */
	static
	{
		_ASPECT2INTERPRETER.put(ModelAspectId.CONST_MODEL,  new ConstantModelInterpreter());
		_ASPECT2INTERPRETER.put(ModelAspectId.RETURN_NULL_MODEL, new NullReturnerModelInterpreter());
		_ASPECT2INTERPRETER.put(ModelAspectId.RETURN_NON_NULL, new NonNullReturnInterpreter());
		_ASPECT2INTERPRETER.put(ModelAspectId.PARAMETER_NON_NULL, new NonNullParameterInterpreter());
		_ASPECT2INTERPRETER.put(ModelAspectId.STRING_FORMAT, new StringFormatModelInterpreter());

		// One instance serves three aspects, so everything interpret records for a method reaches
		// a single end call.
		ThrowsModelInterpreter throwsInterpreter = new ThrowsModelInterpreter();
		_ASPECT2INTERPRETER.put(ModelAspectId.THROWS_MODEL, throwsInterpreter);
		_ASPECT2INTERPRETER.put(ModelAspectId.ALWAYS_THROWS_MODEL, throwsInterpreter);
		_ASPECT2INTERPRETER.put(ModelAspectId.OVERRIDE_THROWS_MODEL, throwsInterpreter);

		_ASPECT2INTERPRETER.put(ModelAspectId.DEBUG_TERMINATOR_MODEL, SimpleMethodInterpreter.DEBUG_TERMINATOR_MODEL_INTERPRETER);
		_ASPECT2INTERPRETER.put(ModelAspectId.THREAD_TERMINATOR_MODEL, SimpleMethodInterpreter.THREAD_TERMINATOR);
		_ASPECT2INTERPRETER.put(ModelAspectId.TERMINATOR_MODEL, SimpleMethodInterpreter.TERMINATOR_MODEL_INTERPRETER);
		_ASPECT2INTERPRETER.put(ModelAspectId.ENTRY_POINT_MODEL, SimpleMethodInterpreter.ENTRY_POINT_MODEL_INTERPRETER);
		
		_ASPECT2INTERPRETER.put(ModelAspectId.INITIALIZER_MODEL, _INITIALIZER_INTERPRETER);

		_ASPECT2INTERPRETER.put(ModelAspectId.COLLECTIONS_SINGLETON, SimpleMethodInterpreter.COLLECTIONS_SINGLETON_INTERPRETER);
		_ASPECT2INTERPRETER.put(ModelAspectId.LIST_GET, SimpleMethodInterpreter.LIST_GET_INTERPRETER);

		_ASPECT2INTERPRETER.put(ModelAspectId.ASSERT_TRUE, SimpleMethodInterpreter.ASSERT_TRUE_INTERPRETER);
		_ASPECT2INTERPRETER.put(ModelAspectId.ASSERT_NON_NULL, SimpleMethodInterpreter.ASSERT_NON_NULL_INTERPRETER);
		
		IModelInterpreter resourceInterpreter = new ResourceModelInterpreter();
		// A single resource interpreter covers every aspect it reports, plus FORCEANALYSIS_METHOD
		// and MUTEX_MODEL below.
		for(ModelAspectId aspect : ResourceModelInterpreter.getAspects()) {
			_ASPECT2INTERPRETER.put(aspect, resourceInterpreter);
		}
		_ASPECT2INTERPRETER.put(ModelAspectId.FORCEANALYSIS_METHOD, resourceInterpreter);
		_ASPECT2INTERPRETER.put(ModelAspectId.MUTEX_MODEL, resourceInterpreter);
		
		// The category enums are fetched once and passed to every tainted-data interpreter; unlike
		// the resource interpreter, each tainted aspect gets its own instance.
		Class<? extends TaintedDataCategory>[] taintedDataCategoryEnums = UModels.getTaintedDataCategoryEnums();
		for (ModelAspectId aspect : TaintedDataModelInterpreter.getAspects()) {
			_ASPECT2INTERPRETER.put(aspect, new TaintedDataModelInterpreter(aspect, taintedDataCategoryEnums));
		}
		_ASPECT2INTERPRETER.put(ModelAspectId.PROPAGATION, new PropagationModelInterpreter());
	}
}
