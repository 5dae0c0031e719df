/*
 * Simulates entering a called method on one path. enter resolves the region of the call's target
 * object and refines the type recorded for that object using the state's denied types and the
 * called method's declaring type. It then builds one region per actual argument and pushes a
 * MethodVariables frame that holds these regions. bindParameters runs afterwards against the frame
 * on top of the call stack and binds this and the formal parameters of the entered scope, so enter
 * must push that frame first.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.DoesnotImplementTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.TypeConflictException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.Collection;

/**
 * {@link MethodEnteringSimulator} simulates behaviour of expression, that
 * indicates entering to method.
 */
public class MethodEnteringSimulator extends MethodSimulator {
  /**
   * Private constructor; this class only provides static methods.
   */
  private MethodEnteringSimulator() {
  }

  /**
   * Adds type refinements for the receiver through Modifications.apply, which changes the path
   * state. Nothing is done for a call without a target object, or when the target expression or
   * its current value is a reference constant.
   */
  private static void initializeTargetObjectReference(ISimulationContext context,
      MethodCallPathElement methodCallPathElement, ScalarRegion targetObjectRegion) {
    IMethodCall methodCall = methodCallPathElement.getMethodCall();
    ITyped targetObject = methodCall.getTargetObject();
    if (targetObject == null) {
      return;
    }
    if (UConstant.isReferenceConstant(targetObject)) {
      return;
    }
    Value targetObjectValue = USimulationState.getRegionValue(context, targetObjectRegion);
    if (UConstant.isReferenceConstant(targetObjectValue)) {
      return;
    }
    // The type is looked up with the call's own target method, while the refinements below use the
    // path element's target method; the two may differ.
    RefineableGeneralType type = USimulationState.getRefineableTypeForThisReference(context, methodCall.getTargetMethod(), targetObjectRegion, targetObjectValue);
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    if (type != null) {
      PathSimulationState simulationState = context.getSimulationState();
      // Each denied type becomes a refinement saying the receiver does not implement it; a null
      // collection adds none.
      Collection<IModelType> deniedTypes = simulationState.getDeniedTypes();
      if (deniedTypes != null) {
        for (IModelType deniedType : deniedTypes) {
          Modifications.apply(context, new DoesnotImplementTypeRefinement(type, deniedType.toGeneralType()));
        }
      }
      if (targetMethod != null) {
        IModelGeneralType declaringGeneralType = targetMethod.getDeclaringType().toGeneralType();
        // A member-pointer declaring type is skipped; any other declaring type becomes a
        // refinement saying the receiver implements it.
        if (!(declaringGeneralType instanceof IMemberPointerGeneralType)) {
          Modifications.apply(context, new ImplementsTypeRefinement(type, declaringGeneralType));
        }
      } else {
        // With no resolved target method, a receiver whose simple type has a defined type raises a
        // TypeConflictException naming the call and that type.
        if (type.getSimpleType() != null) {
          IModelType definedType = type.getSimpleType().getDefined();
          if (definedType != null) {
            throw TypeConflictException.createCanntBeNotType1BecauseItIsType2(methodCall, definedType);
          }
        }
      }
    }
  }

  /**
   * Null when the call has no target object; otherwise the region that getReferenceRegion finds
   * for it.
   */
  private static ScalarRegion getTargetObjectRegion(ISimulationContext context, ITyped targetObject) {
    if (targetObject == null) {
      return null;
    }
    return USimulationState.getReferenceRegion(targetObject, context);
  }

  /*
   * Pushes the variables of the entered method onto the call stack.
   */
  public static void enter(MethodEntering aMethodEntering, ISimulationContext context) {
    Region[] aActualParameterRegions;
    IMethodCall methodCall = aMethodEntering.getMethodCall();
    ScalarRegion targetObjectRegion = getTargetObjectRegion(context, methodCall.getTargetObject());
    // Refinement runs only when a receiver region exists, and it runs before the argument regions
    // are built.
    if (targetObjectRegion != null) {
      initializeTargetObjectReference(context, aMethodEntering, targetObjectRegion);
    }
    aActualParameterRegions = getActualParameterRegions(aMethodEntering, context);
    PathSimulationState simulationState = context.getSimulationState();
    MethodVariables methodVariables;
    // The path element's target method is preferred; the call's declared target is used only when
    // that one is null.
    IModelMethod targetMethod = (aMethodEntering.getTargetMethod() == null) ? methodCall.getTargetMethod() : aMethodEntering.getTargetMethod();
    methodVariables = new MethodVariables(targetMethod, targetObjectRegion, aActualParameterRegions, simulationState);
    // bindParameters peeks at this frame, so it must be pushed before the parameter scope is
    // bound.
    simulationState.getEnvironment().pushCallStackVariables(methodVariables);
  }

  /*
   * Binds the target object and the actual parameter regions to the formal parameters of the scope.
   */
  public static void bindParameters(ISimulationContext context, MethodParameterScope scope) {
    PathSimulationState simulationState = context.getSimulationState();
    // Peeks rather than pops, so the frame stays on the stack; the cast requires the top frame to
    // be the MethodVariables pushed by enter.
    MethodVariables methodVariables = (MethodVariables) simulationState.getEnvironment().peekCallStackVariables();
    Region targetObjectRegion = methodVariables.getTargetObjectRegion();
    Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();
    if (targetObjectRegion != null) {
      // this is bound to the region of the caller's receiver itself, under the declaring type of
      // the scope's method.
      methodVariables.setRegion(ThisReference.get(scope.getMethod().getDeclaringType()), targetObjectRegion);
    }
    if (aActualParameterRegions != null) {
      IParameter[] aFormalParameters = scope.getParameters();
      // Only positions present on both sides are bound; for example, with 3 actuals and 2 formals
      // only 2 are bound, and the extras on either side are ignored.
      int length = Math.min(aFormalParameters.length, aActualParameterRegions.length);
      for (int i = 0; i < length; i++) {
        IParameter formalParameter = aFormalParameters[i];
        IModelGeneralType formalParameterType = formalParameter.getType();
        // Each formal gets a new stack region of its own declared type, filled from the actual's
        // region by copyValue, so the formal and the caller's variable occupy different regions.
        Region formalParameterRegion = USimulationState.createRegionOnStack(simulationState, formalParameterType);
        USimulationState.copyValue(context, aActualParameterRegions[i], formalParameterRegion);
        methodVariables.setRegion(formalParameter, formalParameterRegion);
      }
    }
  }

  /**
   * Returns one region per argument, in call order, with the same length as the call's parameter
   * array.
   */
  private static Region[] getActualParameterRegions(MethodEntering aMethodEntering, ISimulationContext context) {
    IModelGeneralType[] aParameterGeneralTypes = null;
    ISimpleExpression[] aParameters = aMethodEntering.getMethodCall().getParameters();
    Region[] aActualParameterRegions = new Region[aParameters.length];
    PathSimulationState simulationState = context.getSimulationState();
    for (int i = 0; i < aParameters.length; i++) {
      ISimpleExpression parameterValue = aParameters[i];
      // An lvalue argument reuses the region it already denotes; bindParameters later copies from
      // that region.
      if (parameterValue instanceof ILValue) {
        aActualParameterRegions[i] = USimulationState.getRegion(context, (ILValue) parameterValue);
      } else {
        IModelGeneralType type;
        if (parameterValue instanceof ITyped) {
          type = ((ITyped) parameterValue).getType();
        } else {
          // Declared parameter types are fetched at most once, and only for an argument that is
          // neither an lvalue nor typed; they are indexed by argument position.
          if (aParameterGeneralTypes == null) {
            aParameterGeneralTypes = aMethodEntering.getMethodCall().getTargetMethod().getParameterGeneralTypes();
          }
          type = aParameterGeneralTypes[i];
        }
        // Every other argument gets a fresh scalar region, filled by simulating the expression as
        // a right-hand side.
        aActualParameterRegions[i] = simulationState.createScalarRegion(type); 
        IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression(context, parameterValue);
        assignSimulator.simulate(context, aActualParameterRegions[i]);
      }
    }
    return aActualParameterRegions;
  }
}
