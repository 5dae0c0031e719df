/*
 * Joins attached method matchers with a logical or, asking them in attach order and stopping at
 * the first that matches.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;

import java.util.ArrayList;
import java.util.List;

public class CompositeMethodSignatureWildcardMatcher implements IMatcher<IModelMethod> {
	
	private List<IMatcher<IModelMethod>> _matchers = new ArrayList<>();
	
	public void attach(IMatcher<IModelMethod> matcher) {
		_matchers.add(matcher);
	}
	
	@Override
	public boolean matches(IModelMethod method) {
		for(IMatcher<IModelMethod> matcher: _matchers) {
			if(matcher.matches(method))
				return true;
		}
		// With no matchers attached, or none matching, the result is false.
		return false;
	}
}
