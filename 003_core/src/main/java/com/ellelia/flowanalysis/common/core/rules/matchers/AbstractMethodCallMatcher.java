/*
 * Wraps another matcher and forwards both descriptor lookups to it, so a call matches exactly when
 * the wrapped matcher returns a non-null descriptor under the given simulation state. The
 * two-argument match without a state always throws, so callers must supply a SimulationState.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

public class AbstractMethodCallMatcher implements IMethodCallMatcher<ModelMethodDescriptor> {

	private final IMethodCallMatcher<ModelMethodDescriptor> _matcher;

	public AbstractMethodCallMatcher(IMethodCallMatcher<ModelMethodDescriptor> matcher) {
		_matcher = matcher;
	}

	@Override
	public final boolean match(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState) {
		// Matching is derived from the lookup rather than delegated, so a wrapped matcher that
		// returns null for a call never matches here.
		return getAssociatedObject(methodCall, targetMethod, simulationState)!=null;
	}

	@Override
	public final boolean match(IMethodCall methodCall, IModelMethod targetMethod) {
		throw new UnsupportedOperationException("Method is deprecated");
	}

	@Override
	public ModelMethodDescriptor getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState) {
		return _matcher.getAssociatedObject(methodCall, targetMethod, simulationState);
	}

	@Override
	public ModelMethodDescriptor getAssociatedObject(IModelMethod targetMethod) {
		return _matcher.getAssociatedObject(targetMethod);
	}

}
