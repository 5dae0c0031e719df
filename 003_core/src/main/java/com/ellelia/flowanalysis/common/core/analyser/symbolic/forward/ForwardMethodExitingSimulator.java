/*
 * Simulates leaving a called method during forward symbolic simulation. exit pops the callee's
 * variables from the call stack and has the inherited helper set up the caller's variables. It
 * then copies the callee's returned region into the variable that the call defines, and frees the
 * callee's variables last. When a constructor exits by throwing and its target object is a
 * temporary variable, the object that temporary points to is reported as deallocated and removed.
 * The applyAliasesInformation override runs inside a detached-simulation bracket: it copies
 * tracking, replays parameter alias definitions, then equates the callee's recorded
 * actual-parameter regions with the caller's current values.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.rules.AliasDefinitionsFinder;
import com.ellelia.flowanalysis.common.core.util.UMethodInfo;
import com.ellelia.flowanalysis.common.language.UFlags;

/**
 * Stateless; the private constructor leaves INSTANCE as the only instance.
 */
public final class ForwardMethodExitingSimulator extends MethodExitingSimulator {

  private ForwardMethodExitingSimulator() {}

  public void exit(MethodExit methodExit, ISimulationContext context) {
    PathSimulationState simulationState = context.getSimulationState();
    // Popping first makes the caller's frame the top again; the popped callee variables stay
    // readable here until free is called at the end.
    MethodVariables exitedMethodVariables = (MethodVariables)simulationState.getEnvironment().popCallStackVariables();
    IMethodCall call = methodExit.getMethodCall();

    initializeCallerVariables(methodExit, exitedMethodVariables, ForwardSimulationDirection.INSTANCE, context);
    processDefinitionPart(methodExit, context, exitedMethodVariables);
    // Both checks are needed: only a constructor that ends in an exception discards its half-built
    // target, and only when that target is a temporary, not a named variable.
    if (UPathElement.isThrowingException(methodExit) && UFlags.isConstructor(call.getTargetMethod().getFlags())) {
      ITyped targetObject = call.getTargetObject();
      if (targetObject instanceof TemporaryVariable) {
        deletePointer(context, (ILValue)targetObject);
      }
    }
    // Freed last because processDefinitionPart still reads the returned region held by these
    // variables.
    exitedMethodVariables.free(context);
  }

  private static void deletePointer(ISimulationContext context, ILValue deletedPointer) {
    SimulationState simulationState = context.getSimulationState();
    Value pointerValue = USimulationState.getValue(context, deletedPointer);
    // The listener receives the target while pointerValue still resolves to it; removing the
    // reference target comes after.
    context.getListener().deallocation(simulationState.getReferenceTarget(pointerValue));
    simulationState.removeReferenceTarget(context, pointerValue);
  }

  private static void bindActualParameters(ISimulationContext context, MethodCallPathElement methodCallPathElement,
      MethodVariables exitedMethodVariables) {
    Region[] actualParameterRegions = exitedMethodVariables.getActualParameterRegions();
    ISimpleExpression[] actualParameters = methodCallPathElement.getMethodCall().getParameters();

    // Only positions present in both arrays are bound; with 3 recorded regions and 2 expressions,
    // indices 0 and 1 are bound and the third region is left alone.
    int length = Math.min(actualParameterRegions.length, actualParameters.length);
    for (int i = 0; i < length; i++) {
      ISimpleExpression parameterValue = actualParameters[i];
      if (parameterValue instanceof ILValue) {
        Region actualParameterRegion = USimulationState.getRegion(context, (ILValue)parameterValue);
        // An lvalue argument is tied region to region, so its whole contents are equated, not just
        // one value.
        USimulationStateMerging.setEquals(context, actualParameterRegions[i], actualParameterRegion, true);
      } else {
        //Constant parameter
        Value actualParameterValue = USimulationState.getValue(context, parameterValue);

        // A constant has no region, so the value stored in the recorded region is equated with the
        // constant's value.
        USimulationStateMerging.setEquals(USimulationState.getRegionValue(context, actualParameterRegions[i]),
            actualParameterValue, context);
      }
    }
  }

  @Override
  protected void applyAliasesInformation(ISimulationContext context, MethodVariables calledMethodVariables,
      MethodCallPathElement methodCallPathElement) {
    //suppress replaying alias information while these elements are simulated
    context.getListener().preDetachedSimulation();
    // The finally block always pairs postDetachedSimulation with the earlier
    // preDetachedSimulation, even if a step throws.
    try {
      //obtain regions of actual parameters. If parameter is not a lvalue, actual parameter for it is stored as a
      //constant.
      IMethodCall methodCall = methodCallPathElement.getMethodCall();

      // Order matters: tracking is copied before alias definitions are replayed, and binding
      // parameter values comes last.
      propagateToActualParameters(context, calledMethodVariables, methodCall);

      IDefinition[] parameterAliasDefinitions =
          AliasDefinitionsFinder.INSTANCE.getParameterAliasDefinitions(methodCall);
      // Each alias definition is replayed as an assignment to all the variables it defines.
      for (IDefinition parameterAliasDefinition : parameterAliasDefinitions) {
        ILValue[] definedVariables = parameterAliasDefinition.getDefinedVariables();

        UDefinitionSimulator.simulateAliasAssignment(context, definedVariables, parameterAliasDefinition);
      }

      bindActualParameters(context, methodCallPathElement, calledMethodVariables);

    } finally {
      context.getListener().postDetachedSimulation();
    }
  }

  /**
   * Copies listener tracking from each callee actual-parameter region to the caller's region for
   * the same argument; constant arguments have no region and are skipped, and indices run only up
   * to the shorter array's length.
   */
  private static void propagateToActualParameters(ISimulationContext context, MethodVariables calledMethodVariables,
      IMethodCall methodCall) {
    Region[] actualParameterRegions = calledMethodVariables.getActualParameterRegions();
    ISimpleExpression[] actualParameters = methodCall.getParameters();

    int length = Math.min(actualParameterRegions.length, actualParameters.length);
    for (int i = 0; i < length; i++) {
      ISimpleExpression parameterValue = actualParameters[i];
      if (parameterValue instanceof ILValue) {
        Region actualParameterRegion = USimulationState.getRegion(context, (ILValue)parameterValue);
        context.getListener().copyTracking(actualParameterRegions[i], actualParameterRegion);
      }
    }
  }

  /**
   * Moves the callee's result into the variable the call assigns, if any.
   */
  private static void processDefinitionPart(MethodExit methodExit, ISimulationContext context,
      MethodVariables internalMethodVariables) {
    ILValue definedVariable = methodExit.getDefinedVariable();
    // With no defined variable the result is discarded, so neither the contract nor the copy
    // applies.
    if (definedVariable == null) {
      return;
    }

    Region returnedRegion = internalMethodVariables.getReturnedRegion();

    // Apply Contract to model "Result not Null"
    UMethodInfo.applyResultNotNullContract(context, methodExit, returnedRegion);

    if (returnedRegion == null) {
      return;
    }

    Region definedRegion = USimulationState.getRegion(context, definedVariable);
    /*
     * Reading the returned value forces unification of the representations of strings (otherwise returned region
     * and defined region may have latent string values with different ids).
     */
    if (returnedRegion instanceof ScalarRegion) {
      USimulationState.getRegionValue(context, returnedRegion);
    }
    // The copy goes from returned to defined region using forward-direction semantics.
    USimulationState.copyValue(context, returnedRegion, definedRegion, ForwardSimulationDirection.INSTANCE);
  }

  public static final ForwardMethodExitingSimulator INSTANCE = new ForwardMethodExitingSimulator();
}
