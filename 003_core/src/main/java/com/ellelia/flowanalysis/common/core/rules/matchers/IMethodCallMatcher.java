package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.UMethodDescriptor;

/**
 * A matcher of method calls. Used in rules.
 */
public interface IMethodCallMatcher<A> {
	/**
	 * A matcher that never matches anything.
	 */
	public static final IMethodCallMatcher FALSE_MATCHER = new IMethodCallMatcher() {
		// Always rejects, and associates null, so callers treat every call as unmatched.
		@Override
		public boolean match(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState) {
			return false;
		}

		@Override
		public boolean match(IMethodCall methodCall, IModelMethod targetMethod) {
			return false;
		}

		@Override
		public Object getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod,
				SimulationState simulationState) {
			return null;
		}

		@Override
		public Object getAssociatedObject(IModelMethod targetMethod) {
			return null;
		}
	};

	/**
	 * A matcher that matches everything.
	 */
	public static final IMethodCallMatcher TRUE_MATCHER = new IMethodCallMatcher() {
		// Always accepts and associates the descriptor that stands for all values of the call.
		@Override
		public boolean match(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState) {
			return true;
		}

		@Override
		public boolean match(IMethodCall methodCall, IModelMethod targetMethod) {
			return true;
		}

		@Override
		public Object getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod,
				SimulationState simulationState) {
			return UMethodDescriptor.ALL_DESCRIPTOR;
		}

		@Override
		public Object getAssociatedObject(IModelMethod targetMethod) {
			return UMethodDescriptor.ALL_DESCRIPTOR;
		}
	};

	/**
	 * Gives the method call matcher a chance to refine runtime type information for method calls
	 * on types and objects.
	 * 
	 * @param methodCall method call which should be matched
	 * @param targetMethod target method of the method call which should be matched. Can be
	 *            {@code null} if inapplicable.
	 * @param simulationState active simulation state.
	 * @return {@code true} if {@code method} matches ,{@code false} otherwise.
	 */
	public boolean match(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState);

	/**
	 * Returns whether this matcher matches a method call without using runtime information
	 * about the call object.
	 * 
	 * @param methodCall method call which should be matched
	 * @param targetMethod target method of the method call which should be matched. Can be
	 *            {@code null} if inapplicable.
	 * @return {@code true} if {@code method} matches, {@code false} otherwise
	 */
	public boolean match(IMethodCall methodCall, IModelMethod targetMethod);

	/**
	 * Gets the value associated with this matcher for the given target method, regardless of the
	 * type of the call object.
	 * 
	 * @param targetMethod target method of the method call which should be matched. Can be
	 *            {@code null} if inapplicable.
	 * @return an associated object.
	 */
	public A getAssociatedObject(IModelMethod targetMethod);

	/**
	 * Gives the method call matcher a chance to refine runtime type information for method calls
	 * on types and objects. Note that this method must by design be implemented in the same manner
	 * as {@link #match(IMethodCall, IModelMethod, SimulationState)}.
	 * 
	 * @param methodCall method call for which the associated object should be looked up.
	 * @param targetMethod descriptor of the method for which the associated object should be
	 *            looked up. Can be {@code null} if this information is inapplicable or unavailable.
	 * @param simulationState active simulation state.
	 * @return an associated object.
	 */
	public A getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState);
}
