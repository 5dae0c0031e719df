/*
 * Matches instance methods against a signature pattern; static methods and constructors are
 * rejected before the pattern is tried, so no pattern can select them.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

public class NonStaticMethodSignatureWildcardMatcher extends BaseMethodSignatureWildcardMatcher {

	public NonStaticMethodSignatureWildcardMatcher(String pattern) {
		super(pattern);
	}

	@Override
	public boolean matches(IModelMethod method) {
		if(UFlags.isStatic(method.getFlags()) || method.isConstructor())
			return false;
		return super.matches(method);
	}
}
