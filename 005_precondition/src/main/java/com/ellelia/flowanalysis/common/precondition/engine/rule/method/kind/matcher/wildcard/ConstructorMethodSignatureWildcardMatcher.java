/*
 * Matches only constructors, testing the pattern against the base signature with every "<ctor>"
 * removed, so "a.B.<ctor>" is tested as "a.B.".
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard;

import com.ellelia.flowanalysis.common.language.IModelMethod;

public class ConstructorMethodSignatureWildcardMatcher extends BaseMethodSignatureWildcardMatcher {

	private static final String CONSTRUCTOR_FA_MARKER = "<ctor>";
	
	public ConstructorMethodSignatureWildcardMatcher(String pattern) {
		super(pattern);
	}
	
	@Override
	public boolean matches(IModelMethod method) {
		// isConstructor runs first, so no signature is built for other methods.
		return method.isConstructor() && super.matches(method);
	}
	
	@Override
	protected String getSignature(IModelMethod method) {
		String signature = super.getSignature(method);
		signature = signature.replaceAll(CONSTRUCTOR_FA_MARKER, "");
		return signature;
	}
}
