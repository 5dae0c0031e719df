/*
 * Leaves a callee during backward path simulation. exit pops the MethodVariables frame and
 * initializes the caller's variables. It then simulates each actual argument expression as an
 * assignment into the frame's matching argument region, and frees the frame last. bindParameters
 * runs while the frame is still on the stack and, only when no caller frame lies below it,
 * repoints the frame's target object and argument regions at the callee's current this and formal
 * parameter regions.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;

/**
 * Simulator performed on method exit in backward path simulation mode.
 * 
 *
 */
public final class BackwardMethodExitingSimulator extends MethodExitingSimulator {
  /**
   * Private default constructor.
   */
  private BackwardMethodExitingSimulator() {
    super();
  }

  public void exit(MethodEntering methodEntering, ISimulationContext context) {
   //initialize caller variables
    PathSimulationState simulationState = context.getSimulationState();
    // Removes the top frame, so each exit consumes exactly one frame pushed earlier.
    MethodVariables exitedMethodVariables =
        (MethodVariables) simulationState.getEnvironment().popCallStackVariables();

    initializeCallerVariables(methodEntering, exitedMethodVariables,
        BackwardSimulationDirection.INSTANCE, context);

    // Binding runs after the caller's variables are initialized and before free, because it still
    // reads the frame's argument regions.
    bindActualParameters(context, methodEntering, exitedMethodVariables);
    exitedMethodVariables.free(context);
  }

  public static void bindParameters(ISimulationContext context,
      MethodParameterScope scope) {
    PathSimulationState simulationState =
      context.getSimulationState();

    final MethodVariables methodVariables =
      (MethodVariables) simulationState.getEnvironment().peekCallStackVariables();
    // A stack of size one holds only this frame, meaning the path has no known caller; otherwise
    // the frame is left as it is.
    final boolean bExitingToUnknownCallsPoint =
      simulationState.getEnvironment().getCallsStackVariables().size() == 1;

    if(!bExitingToUnknownCallsPoint) {
      return;
    }

    Region targetObjectRegion = methodVariables.getTargetObjectRegion();
    if (targetObjectRegion != null) {
      // The recorded target object is replaced by the region that 'this' currently maps to in the
      // callee.
      Region currentTargetObject =
          USimulationState.getRegion(context, ThisReference.get(scope.getMethod().getDeclaringType()));
      methodVariables.setTargetObjectRegion(currentTargetObject);
    }

    IParameter[] aFormalParameters = scope.getParameters();
    Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();

    Region formalParameterRegion;
    // Expects at least as many formal parameters as recorded regions; with two regions and three
    // formals only the first two formals are read.
    for (int i = 0; i < aActualParameterRegions.length; i++) {
      formalParameterRegion = USimulationState.getRegion(context, aFormalParameters[i]);
      if (!aActualParameterRegions[i].equals(formalParameterRegion)) {
        // A recorded region that differs from the formal's current region is reported to the
        // listener as removed and then replaced in the array.
        context.getListener().regionRemoval(aActualParameterRegions[i]);
        aActualParameterRegions[i] = formalParameterRegion;
      }
    }
  }

  @Override
  protected void applyAliasesInformation(ISimulationContext context,
      MethodVariables calledMethodVariables, MethodCallPathElement methodCallPathElement) {
   //do nothing
  }
  
  private static void bindActualParameters(ISimulationContext context,
      MethodEntering methodEntering, MethodVariables exitedMethodVariables) {

    Region[] aActualParameterRegions = exitedMethodVariables.getActualParameterRegions();
    if (aActualParameterRegions == null) {
      return;
    }

    ISimpleExpression[] aActualParameters = methodEntering.getMethodCall().getParameters();

    // Extra arguments or extra regions on either side are skipped; only pairs present in both are
    // bound.
    int iMinParameterCount = Math.min(aActualParameters.length, aActualParameterRegions.length);

    ISimpleExpression parameterValue;
    Region actualParameterRegion;
    for (int i = 0; i < iMinParameterCount; i++) {
      parameterValue = aActualParameters[i];

      if (parameterValue instanceof ILValue) {
        actualParameterRegion = USimulationState.getRegion(context, (ILValue) parameterValue);
        // Tracking is copied from the frame's region onto the caller's argument only when that
        // caller region is scalar.
        if (actualParameterRegion instanceof ScalarRegion) {
          context.getListener().copyTracking(aActualParameterRegions[i], actualParameterRegion);
        }
      }

      IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression(
          context, // Simulation context
          parameterValue); // Right hand side expression

      // Every argument, lvalue or not, is then simulated backward as an assignment of the argument
      // expression into the frame's region at the same index.
      assignSimulator.simulate(context, // Simulation context
          aActualParameterRegions[i], // Left hand side region
          BackwardSimulationDirection.INSTANCE); // Simulation direction
    }
  }

  public static final BackwardMethodExitingSimulator INSTANCE = new BackwardMethodExitingSimulator();
}
