/*
 * Builds a method matcher for descriptor type T from a map linking each matched method pattern to
 * its descriptor.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;

import java.util.Map;

public interface IMethodMatcherFactory<T extends IModelDescriptor> {
	
	public AbstractMethodMatcher<T> createMethodMatcher(Map<MatchedMethodPattern, T> methodsDescriptors);
}
