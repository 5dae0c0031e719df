/*
 * Keeps the nested local-variable scopes of the method frame on top of the call stack as a stack
 * of their own. startScope adds a scope to that frame, and endScope removes the most recent one,
 * checks that it is the scope being ended and frees its variables. Scope starts and ends must
 * therefore arrive properly nested within the current method.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ScopeVariables;

/**
 * Provides functionality for processing of scope boundary elements.
 *
 */
public final class ScopeBoundaryExecutor {

	private ScopeBoundaryExecutor() {
	}

	public static void startScope(PathSimulationState simulationState, VariableVisibilityScope scope) {
		Environment environment = simulationState.getEnvironment();
		MethodVariables methodVariables = (MethodVariables) environment.peekCallStackVariables();
		methodVariables.addLocalsScope( scope );
	}

	/**
	 * Throws {@link IllegalStateException} if the ended scope is not the last opened one.
	 */
	public static void endScope(ISimulationContext context, VariableVisibilityScope scope) {
		PathSimulationState simulationState = context.getSimulationState();
		Environment environment = simulationState.getEnvironment();
		MethodVariables methodVariables = (MethodVariables) environment.peekCallStackVariables();
		
		//Check that current and removed scope is the same.
		ScopeVariables removedScope = methodVariables.removeLastLocalsScope();
		// The scope is removed before this check, so on a mismatch it is already off the frame and
		// its variables are not freed before the exception.
		if (!scope.equals(removedScope.getScope())) {
			throw new IllegalStateException("Unexpected scope end element received");
		}
		removedScope.free(context);
	}
}
