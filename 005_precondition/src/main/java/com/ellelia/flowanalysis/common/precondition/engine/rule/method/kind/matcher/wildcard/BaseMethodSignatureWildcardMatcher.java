/*
 * Matches a method by testing a wildcard pattern against a signature made of the declaring type's
 * fully qualified name, a dot and the method name; subclasses add kind checks or override
 * getSignature.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;
import com.ellelia.flowanalysis.common.util.matcher.WildcardMatcher;

public abstract class BaseMethodSignatureWildcardMatcher implements IMatcher<IModelMethod> {
	
	private WildcardMatcher _wildcardMatcher;
	
	public BaseMethodSignatureWildcardMatcher(String pattern) {
		_wildcardMatcher = new WildcardMatcher(pattern);
	}
	
	@Override
	public boolean matches(IModelMethod method) {
		String signature = getSignature(method);
		return _wildcardMatcher.matches(signature);
	}
	
	protected String getSignature(IModelMethod method) {
		IModelType declaringType = method.getDeclaringType();
		// With no declaring type the prefix is empty, so a method named run gives ".run"; with
		// type a.B it gives "a.B.run".
		String sTypeName = declaringType != null ? declaringType.getFullyQualifiedName() : "";
		return sTypeName + "." + method.getName();
	}
}
