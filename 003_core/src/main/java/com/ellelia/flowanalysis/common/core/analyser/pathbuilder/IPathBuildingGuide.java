package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * This interface guides path building: it prepares paths for simulation, resolves call targets,
 * and evaluates expressions against a simulation state.
 */
public interface IPathBuildingGuide {

  /**
   * Adjust the path information after adding new call.
   * 
   * @param path the flowPath
   */
  void prepareForSimulation( FlowPath path );

  /**
   * Forwards a visit to the last element of the specified path to possible targets of the specified
   * call.
   * 
   * @param path the FlowPath
   * @param element the target IMethodCall
   * @param visitor the visitor which will visit possible targets of the specified method call
   */
  void visitPossibleCallTargets( FlowPath path, IMethodCall element, IRefinedMethodVisitor visitor );

  /**
   * @param state
   * @param refinedMethod
   * @param visitor
   */
  void visitMethodCallsToMethod( PathSimulationState state, IModelMethod refinedMethod, IRefinedMethodCallVisitor visitor );

  /**
   * This method is used to get the boolean value of an {@link ISimpleExpression} in the path
   * state specified with <code>state</code> parameter.
   * 
   * @param state The state for checking booleans.
   * @param condition The {@link ISimpleExpression} to check.
   * @return <code>true</code> when the expression can evaluate to TRUE otherwise <code>false</code>
   */
  Boolean getBooleanValue( AbstractSimulationState state, ISimpleExpression condition );

  /**
   * This method is used to get {@link Constant} values of an {@link ISimpleExpression} in the path
   * state specified with <code>state</code> parameter.
   * 
   * @param state The state for getting {@link Constant} values.
   * @param simpleExpression The {@link ISimpleExpression} which are values to be get.
   * @return {@link Constant} values of the <code>simpleExpression</code> in this path.
   */
  Constant getConstantValue( AbstractSimulationState state, ISimpleExpression simpleExpression );
}
