package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface IExceptionsFinder {

	/**
	 * Gets all thrown (explicit) types of exceptions thrown by the method.
	 */
	public IModelGeneralType[] getThrownTypes(IModelMethod method);

	/**
	 * Gets all possible types of exceptions thrown by the called method. Includes types from throw
	 * declaration {@link IModelMethod#getThrownTypes()} and any type that can be thrown
	 * by the method (if handled information is available).
	 */
	public IModelGeneralType[] getPossibleThrownTypes(IMethodCall methodCall);

	/**
	 * Checks if the method is registered as always throwing.
	 */
	public boolean isAlwaysThrows(IModelMethod method);

	/**
	 * Returns the exception types thrown in the given exception block.
	 */
	public IModelGeneralType[] getThrownTypes(IExceptionBlock block);

	/**
	 * Returns the elements in the method that can throw the given exception type.
	 */
	public IControlFlowElement[] getExceptionGenerators(IModelMethod method, IModelGeneralType exceptionType);

	/**
	 * Returns the elements in the block that can throw the given exception type.
	 */
	public IControlFlowElement[] getExceptionGenerators(IExceptionBlock block, IModelGeneralType exceptionType);

}
