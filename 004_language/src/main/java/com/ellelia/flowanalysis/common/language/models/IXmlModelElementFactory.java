/*
 * Creates model types and method patterns; a method is given either by name and parameter string,
 * or by type, name and parameter count.
 */
package com.ellelia.flowanalysis.common.language.models;

public interface IXmlModelElementFactory {

	public ModelType getType(final String packageName);
	
	public MatchedMethodPattern getMethod(final String methodName, final String parameterString, final boolean isParameterExact);
	
	public MatchedMethodPattern getMethod(final String typeName, final String methodName, final int numberOfParams, boolean isParameterExact);
}
