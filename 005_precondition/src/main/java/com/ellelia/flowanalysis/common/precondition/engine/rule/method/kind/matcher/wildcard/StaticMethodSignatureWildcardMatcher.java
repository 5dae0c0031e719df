/*
 * Matches only methods flagged static, then tests the pattern against the type-qualified
 * signature; the flag check comes first, so no signature is built otherwise.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

public class StaticMethodSignatureWildcardMatcher extends BaseMethodSignatureWildcardMatcher {

	public StaticMethodSignatureWildcardMatcher(String pattern) {
		super(pattern);
	}
	
	@Override
	public boolean matches(IModelMethod method) {
		return UFlags.isStatic(method.getFlags()) && super.matches(method);
	}
}
