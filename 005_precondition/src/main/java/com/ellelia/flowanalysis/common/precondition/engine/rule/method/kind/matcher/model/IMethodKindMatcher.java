package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

/**
 * Represents an entity that allows to check whether given {@link IModelMethod} matches defined criteria.
 */
public interface IMethodKindMatcher {
	
	/**
	 * Checks if this instance matches given {@link IModelMethod}.
	 * @param method Represents a model method that is being checked.
	 * @return {@code true} if given method matches defined criteria; {@code false} otherwise.
	 */
	boolean match(IModelMethod method);
	
	/**
	 * Represents method kind matcher implementation that allows to detect Lambda functions.
	 */
	IMethodKindMatcher LAMBDA_MATCHER = new IMethodKindMatcher() {
		
		@Override
		public boolean match(IModelMethod method) {
			return UFlags.isLambdaMethod(method.getFlags());
		}
	};
	
	/**
	 * Represents method kind matcher implementation that allows to detect file scope initializers.
	 */
	IMethodKindMatcher FILE_SCOPE_INIT_MATCHER = new IMethodKindMatcher() {
		
		@Override
		public boolean match(IModelMethod method) {
			return UFlags.isFileScopeInitializer(method.getFlags());
		}
	};
	
}
