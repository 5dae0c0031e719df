package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.IModelMemberMatcher;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

/**
 * The interface represents entities which can build pool of matchers for given model patterns.
 */
public interface IModelersBuilder<T extends IModelDescriptor> {
	
	/**
	 * Adds method pattern to pattern tree.
	 * 
	 * @param pattern
	 * @param modelExpression
	 * @param aspectIdKey
	 */
	public void addMethod(MatchedMethodPattern pattern, IModelDescriptor modelExpression, String aspectIdKey) throws ModelRedefinitionException;
	
	/**
	 * Overload without an aspect key.
	 */
	public void addMethod(MatchedMethodPattern pattern, IModelDescriptor modelExpression) throws ModelRedefinitionException;

	/**
	 * Registers a field model under the aspect key.
	 */
	public void addField(XmlModelField field, String aspectIdKey);
	
	/**
	 * Interpreters used for the added models.
	 */
	public IModelInterpreter[] getModelInterpreters();
	
	/**
	 * Creates and returns instance of method modelers.
	 * 
	 * @param aspectId
	 */
	public AbstractMethodMatcher<T> getModeler(ModelAspectId aspectId);
	
	/**
	 * Uses the given factory to build the matcher.
	 */
	public AbstractMethodMatcher<T> getModeler(ModelAspectId aspectId, IMethodMatcherFactory<T> mmf);

	/**
	 * Builds a matcher whose descriptors come from the factory.
	 */
	public AbstractMethodMatcher<T> getModeler(IModelDescriptorFactory<T> factory);
	
	/**
	 * All method patterns added so far.
	 */
	public MatchedMethodPattern[] getDefinedModelMethods();

	/**
	 * Method patterns defined for one aspect.
	 */
	public MatchedMethodPattern[] getDefinedModelMethods(ModelAspectId aspectId);
	
	/**
	 * Creates and returns instance of field group matcher – classifies fields by its name
	 */
	public ISimpleMatcher getGroupsMatcher();
	
	/**
	 * Creates and returns instance of field aspects matcher – matches field with its aspects 
	 */
	public IModelMemberMatcher getFieldsModeler();
}
