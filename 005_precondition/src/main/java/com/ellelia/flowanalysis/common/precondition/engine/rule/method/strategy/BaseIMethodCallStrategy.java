/*
 * Common base for method call strategies, holding the precondition settings and an excluded-method
 * matcher, both fixed at construction. Entering code model methods is delegated to the settings,
 * and exclusion to the matcher. Deciding matchEnterToMethod is left to subclasses.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard.UMethodSignatureWildcardMatcherCreator;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;

public abstract class BaseIMethodCallStrategy implements IMethodCallStrategy {
	public BaseIMethodCallStrategy(final IPreconditionSettings settings) {
		_settings = settings;
		// The excluded-pattern matcher is created once per strategy instance and reused for every
		// matchExcludedMethod query.
		_excludedStaticMethodPatterns = UMethodSignatureWildcardMatcherCreator.createExcludedMethodPatterns();
	}

	public boolean shouldEnterToCodeModelMethod() {
		return _settings.shouldEnterToCodeModel();
	}

	public boolean matchExcludedMethod(final IModelMethod method) {
		return _excludedStaticMethodPatterns.matches(method);
	}
	
	private final IPreconditionSettings _settings;
	
	private final IMatcher<IModelMethod> _excludedStaticMethodPatterns;
}
