/*
 * Enters a callee during forward path simulation in two steps. enter resolves the target object
 * region and one region per argument expression, then pushes them on the call stack as a
 * MethodVariables frame. bindParameters must run afterwards because it peeks that frame. It maps
 * 'this' to the target object region and gives each formal parameter a fresh stack region holding
 * a copy of its argument's value.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Simulator performed on method entering in forward path simulation mode.
 * 
 * 
 */
public final class ForwardMethodEnteringSimulator extends MethodEnteringSimulator {
  /**
   * Simulator performed on method entering in forward path simulation mode.
   */
  private ForwardMethodEnteringSimulator() {
    super();
  }
  
  public void enter(MethodEntering methodEntering, ISimulationContext context) {

    IMethodCall methodCall = methodEntering.getMethodCall();

    // The target object region may be null, in which case no this reference is initialized and the
    // frame records null.
    ScalarRegion targetObjectRegion = getTargetObjectRegion(context, methodCall.getTargetObject());

    if (targetObjectRegion != null) {
      initializeTargetObjectReference(context, methodEntering, targetObjectRegion);
    }

    Region[] aActualParameterRegions = getActualParameterRegions(methodEntering, context);

    // push everything to methods call stack
    PathSimulationState simulationState =
        context.getSimulationState();

    // The entering element's own target method wins; the call's declared target is used only when
    // that is null.
    IModelMethod targetMethod = methodEntering.getTargetMethod() == null ? methodCall.getTargetMethod() : methodEntering.getTargetMethod(); 
    MethodVariables methodVariables = new MethodVariables(targetMethod,
        targetObjectRegion, aActualParameterRegions, simulationState);
    simulationState.getEnvironment().pushCallStackVariables(methodVariables);
  }
  
  /**
   * Bind actual parameters with formal parameters in forward flow analysis.
   * 
   * @param context simulation context
   * @param scope current method's scope
   */
  public static void bindParameters(ISimulationContext context,
      MethodParameterScope scope) {
    PathSimulationState simulationState = context.getSimulationState();
    // Reads the frame pushed by enter without removing it; calling this before enter would bind
    // against whatever frame is on top.
    final MethodVariables currentMethodVariables = (MethodVariables) simulationState.getEnvironment().peekCallStackVariables();

    final Region targetObjectRegion = currentMethodVariables.getTargetObjectRegion();
    final Region[] aActualParameterRegions = currentMethodVariables.getActualParameterRegions();

    if(targetObjectRegion != null) {
      currentMethodVariables.setRegion(ThisReference.get(scope.getMethod().getDeclaringType()), targetObjectRegion);
    }

    // With no argument regions, only 'this' is bound.
    if(aActualParameterRegions != null) {
      final IParameter[] aFormalParameters = scope.getParameters();
      // Unequal counts bind only the leading pairs; for three formals and two arguments, the third
      // formal gets no region here.
      int iMinParameterCount = Math.min(aFormalParameters.length, aActualParameterRegions.length);

      Region formalParameterRegion;

      for (int i = 0; i < iMinParameterCount; i++) {
        final IParameter formalParameter = aFormalParameters[i];
        final IModelGeneralType formalParameterType = formalParameter.getType();

        // Each formal gets a new stack region of its declared type, separate from the caller's
        // argument region, and receives a forward copy of that region's value.
        formalParameterRegion = USimulationState.createRegionOnStack(simulationState, formalParameterType);

        // copy actual parameter value to formal parameter region
        USimulationState.copyValue(context, aActualParameterRegions[i], formalParameterRegion,
            ForwardSimulationDirection.INSTANCE);

        currentMethodVariables.setRegion(formalParameter, formalParameterRegion);
      }
    }
  }

  /**
   * Builds one region per argument expression, in order. An lvalue argument reuses the region it
   * already names. Any other argument gets a new scalar region, filled by simulating the
   * expression as an assignment into it.
   */
  private static Region[] getActualParameterRegions(MethodEntering methodEntering, ISimulationContext context) {

    // The declared parameter types are fetched lazily, only when an argument is neither an lvalue
    // nor typed.
    IModelGeneralType[] aParameterGeneralTypes = null;

    ISimpleExpression[] aParameters = methodEntering.getMethodCall().getParameters();
    int iCount = aParameters.length;

    Region[] aActualParameterRegions = new Region[iCount];

    Region actualParameterRegion;
    PathSimulationState simulationState = context.getSimulationState();

    for (int i = 0; i < iCount; i++) {

      ISimpleExpression parameterValue = aParameters[i];

      if (parameterValue instanceof ILValue) {
        actualParameterRegion = USimulationState.getRegion(context, (ILValue) parameterValue);
      } else {
        IModelGeneralType actualParameterType;
        if (parameterValue instanceof ITyped) {
          actualParameterType = ((ITyped) parameterValue).getType();
        } else {
          if (aParameterGeneralTypes == null) {
            aParameterGeneralTypes =
              methodEntering.getMethodCall().getTargetMethod().getParameterGeneralTypes();
          }
          // Untyped arguments take the type of the declared parameter at the same index; a
          // non-typed third argument uses the third declared parameter type.
          actualParameterType = aParameterGeneralTypes[i];
        }
        actualParameterRegion = simulationState.createScalarRegion(actualParameterType);

        IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression(
            context, // Simulation context
            parameterValue); // Right hand side expression

        assignSimulator.simulate(context, // Simulation context
            actualParameterRegion, // Left hand side region
            ForwardSimulationDirection.INSTANCE); // Simulation direction

      }

      // The result array has exactly one entry per argument expression, so its length equals the
      // call's argument count.
      aActualParameterRegions[i] = actualParameterRegion;
    }

    return aActualParameterRegions;
  }

  public static final ForwardMethodEnteringSimulator INSTANCE = new ForwardMethodEnteringSimulator();
}
