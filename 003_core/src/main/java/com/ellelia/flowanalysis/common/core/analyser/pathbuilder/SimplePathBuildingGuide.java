/*
 * Supplies path building with call-graph facts only: it never works out a boolean or constant
 * value and does no preparation for a path. Callers of a method and targets of a call are both
 * looked up in the method call graph given to the constructor. Each result is handed to the
 * visitor in the order the graph returns it.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class SimplePathBuildingGuide implements IPathBuildingGuide {

	public SimplePathBuildingGuide(IMethodCallGraph methodCallGraph) {
		_methodCallGraph = methodCallGraph;
	}
	
	@Override
	public void prepareForSimulation(FlowPath flowPath) {
		// Empty
	}

	@Override
	public Boolean getBooleanValue(AbstractSimulationState sc,
			ISimpleExpression expression) {
		// Returns null whatever the state or expression is, so no value is ever derived here;
		// getConstantValue behaves the same way.
		return null;
	}

	@Override
	public Constant getConstantValue(AbstractSimulationState sc,
			ISimpleExpression expression) {
		return null;
	}

	@Override
	public void visitMethodCallsToMethod(PathSimulationState sc,
			IModelMethod method, IRefinedMethodCallVisitor visitor) {
		// Each call site the graph lists is visited with null as the second argument, so nothing
		// from the simulation state is passed along; the state argument is never read.
		for (IMethodCall methodCall : _methodCallGraph.getMethodCallsToMethod(method))
			visitor.visit(methodCall, null, method);
	}

	@Override
	public void visitPossibleCallTargets(FlowPath flowPath,
			IMethodCall methodCall, IRefinedMethodVisitor visitor) {
		// Targets are visited one by one in array order, and an empty array visits nothing.
		IModelMethod []methods = _methodCallGraph.getPossibleCallTargets(methodCall);
		for (int i = 0; i < methods.length; i++)
			visitor.visit(methods[i]);
	}
	
	private final IMethodCallGraph _methodCallGraph;
}
