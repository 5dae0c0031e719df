package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.rules.AliasDefinitionsFinder;
import com.ellelia.flowanalysis.common.core.util.UMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * Stateless singleton; use INSTANCE. In backward simulation the method is entered at its exit, so
 * the returned value is bound before the parameters.
 */
public final class BackwardMethodEnteringSimulator extends MethodEnteringSimulator {
  /**
   * Simulator performed on method entering in backward path simulation mode.
   */
  private BackwardMethodEnteringSimulator() {
    super();
  }

  public void enter(MethodExit methodExit, ISimulationContext context) {

    IMethodCall methodCall = methodExit.getMethodCall();

    // At first a method's return value is taken
    Region returnedRegion = getReturnedRegion(context, methodExit);

    // Then actual parameters regions are processed and the previous call stack frame is held
    // in the analysis environment

    // Get actual target object region
    ScalarRegion targetObjectRegion = getTargetObjectRegion(context, methodCall.getTargetObject());

    // A null target object region means no receiver region is available; "this" is then left
    // unbound.
    if (targetObjectRegion != null) {
      initializeTargetObjectReference(context, methodExit, targetObjectRegion);
    }

    // Get actual parameters regions
    Region[] aActualParameterRegions = propagateParametersRegions(context, methodExit);

    IModelMethod targetMethod = methodCall.getTargetMethod();
    MethodVariables methodVariables = new MethodVariables(targetMethod, targetObjectRegion,
        aActualParameterRegions, returnedRegion);

    PathSimulationState simulationState = context.getSimulationState();
    // The pushed frame is later read by bindParameters via peekCallStackVariables, so this push
    // must happen before the callee's scope is bound.
    simulationState.getEnvironment().pushCallStackVariables(methodVariables);
  }

  /**
   * Bind actual parameters with formal parameters in backward flow analysis.
   * @param context simulation context
   * @param methodExit method exit path element
   * @param methodParameterScopes current method's scope
   * @param extension simulator extension to update type of regions
   */
  public static void bindParameters(ISimulationContext context, MethodExit methodExit,
      MethodParameterScope methodParameterScopes, ISimulatorExtension extension) {
    PathSimulationState simulationState = context.getSimulationState();
    MethodVariables currentMethodVariables =
        (MethodVariables) simulationState.getEnvironment().peekCallStackVariables();

    // bind target object region with "this" reference
    Region targetObjectRegion = currentMethodVariables.getTargetObjectRegion();
    if (targetObjectRegion != null) {
      currentMethodVariables.setRegion(ThisReference.get(
          methodParameterScopes.getMethod().getDeclaringType()), targetObjectRegion);
    }

    // get actual parameter regions from caller method
    Region[] aActualParameterRegions = currentMethodVariables.getActualParameterRegions();

    // Get parameters re-assigning information
    boolean[] abParametersReassigningInformation = null;
    IModelMethod targetMethod = methodExit.getTargetMethod();
    if (targetMethod != null) {
      IMethodInfo methodInfo =
          context.getGuide().getMethodInfoProvider().getMethodInfo(targetMethod);
      if (methodInfo != null) {
        abParametersReassigningInformation = methodInfo.getParametersReassigningInformation();
      }
    }

    //getting caller actual parameters and statically declared formal parameters
    IParameter[] aFormalParameters = methodParameterScopes.getParameters();
    ISimpleExpression[] aActualParameters = methodExit.getMethodCall().getParameters();
    // Only the shorter of the formal and actual lists is bound; extra entries on either side are
    // ignored.
    int iMinParameterCount = Math.min(aFormalParameters.length, aActualParameters.length);
    IModelGeneralType[] parameterGeneralTypes = methodParameterScopes.getMethod()
        .getParameterGeneralTypes();
    // number of formal parameters beyond the declared parameter types
    int iArgumentShiftCaused = aFormalParameters.length - parameterGeneralTypes.length;

    Region formalParameterRegion;
    for (int i = 0; i < iMinParameterCount; i++) {

      IParameter lvalue = aFormalParameters[i];

      // Primitive parameters, and reference parameters the callee reassigns, get their own region
      // with copied tracking; other reference parameters share the caller's region.
      if (!useActualParameterRegion(abParametersReassigningInformation, i, lvalue)) {
        // bind formal parameter with received actual parameter value
        formalParameterRegion = USimulationState.getRegion(context, lvalue);
        //we track the caller method actual parameter region copying its tracking to callee formal parameter region
        context.getListener().copyTracking(aActualParameterRegions[i], formalParameterRegion);
      } else {
        currentMethodVariables.setRegion(lvalue, aActualParameterRegions[i]);
      }
    }

    // Starting at the shift skips leading formals that have no declared type; a negative shift
    // would make the type index go negative.
    for (int i = iArgumentShiftCaused; i < iMinParameterCount; i++) {
      IParameter lvalue = aFormalParameters[i];
      Value regionValue = USimulationStateReading.getValue(simulationState, lvalue);

      if (regionValue != null) {
        RefineableGeneralType valueType = simulationState.getValueType(regionValue);
        IModelType parameterType = UModelGeneralType
            .getTargetSimpleType(parameterGeneralTypes[i - iArgumentShiftCaused]);
        // The type is refined only when the value already has a tracked type; otherwise nothing is
        // updated.
        if (valueType != null) {
          extension.updateType(valueType, parameterType);
        }
      }
    }
  }

  /**
   * Returns <code>true</code> if actual parameter region associated with given formal parameter
   * should be used instead of the region provided for formal parameter.
   * 
   * @param abParametersReassigningInformation array containing information from
   *        {@link IMethodInfo#getParametersReassigningInformation()}
   * @param parameterIndex index of currently processed parameter
   * @param lvalue formal parameter
   */
  private static boolean useActualParameterRegion(boolean[] abParametersReassigningInformation,
      int parameterIndex, IParameter lvalue) {
    IModelGeneralType parameterType = lvalue.getType();
    // Non-reference simple types are passed by value, so the caller's region is never aliased for
    // them.
    if (parameterType.isSimple() && !parameterType.isReference()) {
      return false;
    }
    // Without method info every reference parameter is assumed unmodified and shares the caller
    // region.
    if (abParametersReassigningInformation == null) {
      return true;
    }

    // Index must be within the reassigning array; its length is assumed to cover all bound
    // parameters.
    return !abParametersReassigningInformation[parameterIndex];
  }

  /**
   * Processes actual parameters regions from method's exit.
   * 
   * @param context simulation context
   * @param methodExit method exit path element
   * @return collection of actual parameter regions
   */
  private static Region[] propagateParametersRegions(ISimulationContext context,
      MethodExit methodExit) {
    ISimpleExpression[] aParameters = methodExit.getMethodCall().getParameters();

    IMethodCall methodCall = methodExit.getMethodCall();
    // One implicit leading argument beyond the declared parameter types shifts the type index by 1.
    int iArgumentShiftCaused =
        (aParameters.length == methodCall.getTargetMethod().getParameterGeneralTypes().length + 1)
            ? 1 : 0;

    IModelGeneralType[] aParameterGeneralTypes =
        methodCall.getTargetMethod().getParameterGeneralTypes();
    int count = aParameters.length;
    PathSimulationState simulationState = context.getSimulationState();
    Region[] aActualParameterRegions = new Region[count];
    for (int i = 0; i < count; i++) {
      ISimpleExpression parameterExpression = aParameters[i];
      Region actualParameterRegion = null;

      // Lvalue arguments reuse their existing region; other arguments get a fresh scalar region
      // holding their computed value.
      if (parameterExpression instanceof ILValue) {
        actualParameterRegion = USimulationState.getRegion(context, (ILValue) parameterExpression);
      } else {
        // Falls back to the argument's own type when the declared types run out; that path needs
        // the argument to be ITyped or a ClassCastException follows.
        IModelGeneralType actualParameterType =
            i >= iArgumentShiftCaused
                && i - iArgumentShiftCaused < aParameterGeneralTypes.length
                ? aParameterGeneralTypes[i - iArgumentShiftCaused]
                : ((ITyped) aParameters[i]).getType();
        actualParameterRegion = simulationState.createScalarRegion(actualParameterType);

        Value actualParameterValue = USimulationState.getValue(context, parameterExpression);
        simulationState.setValue(actualParameterRegion, actualParameterValue);
      }

      aActualParameterRegions[i] = actualParameterRegion;
    }
    return aActualParameterRegions;
  }

  /**
   * Simulate aliases information for given method call.
   * @param context the simulation context
   * @param methodCall the method call
   */
  public static void applyAliasesInformation(ISimulationContext context,
      IMethodCall methodCall) {

    // get aliases for parameters of the method called
    IDefinition[] aDefinitions =
        AliasDefinitionsFinder.INSTANCE.getParameterAliasDefinitions(methodCall);

    // simulate aliases information
    for (IDefinition aDefinition : aDefinitions) {
      // Each alias definition is applied in the order returned by the finder.
      applyAliasesInformation(context, aDefinition);
    }
  }

  /**
   * Process this definition relating aliasing for parameters of a method.
   * @param context the simulation context
   * @param definition the alias definition
   */
  private static void applyAliasesInformation(ISimulationContext context, IDefinition definition) {

    // take information about aliases from copy instruction
    IExpression definingExpression = definition.getDefiningExpression();
    ILValue[] definedVariables = definition.getDefinedVariables();

    // perform a copy instruction
    for (ILValue definedVariable : definedVariables) {

      // get lhs region
      Region lhsRegion = USimulationState.getRegion(context, definedVariable);

      // For a unary operator such as taking an address, the lhs value is made equal to the address
      // of the operand.
      if (definingExpression instanceof UnaryOperatorExpression) {
        if (!(definingExpression.getValues()[0] instanceof ILValue)) {
          // A non-lvalue operand stops the whole method, so remaining defined variables are
          // skipped, not just this one.
          return;
        }

        // get rhs value
        Value rhsValue = USimulationState.getAddressOf(context, definingExpression.getValues()[0]);
        Value lhsValue = USimulationState.getRegionValue(context, lhsRegion);

        // make lhs and rhs values equal
        USimulationStateMerging.setEquals(lhsValue, rhsValue, context);
      } else if (definingExpression instanceof ILValue) {

        // get rhs region
        Region rhsRegion = USimulationState.getRegion(context, (ILValue) definingExpression);

        // make lhs and rhs regions equal
        USimulationStateMerging.setEquals(context, lhsRegion, rhsRegion, true);
      }
    }
  }

  private static Region getReturnedRegion(ISimulationContext context, MethodExit methodExit) {

    ILValue definedVariable = methodExit.getDefinedVariable();
    // A call whose result is not assigned has no returned region; MethodVariables then receives
    // null.
    if (definedVariable == null) {
      return null;
    }

    PathSimulationState simulationState = context.getSimulationState();

    IModelGeneralType returnType = methodExit.getMethodCall().getTargetMethod().getReturnGeneralType();

    Region definedRegion = USimulationState.getRegion(context, definedVariable);

    // The not-null contract is applied to the fresh region before the defined region's value is
    // copied into it.
    Region returnedRegion = USimulationState.createRegion(simulationState, returnType, true);

    // Apply the not-null result contract to the returned region
    UMethodInfo.applyResultNotNullContract(context, methodExit, returnedRegion);

    USimulationState.copyValue(context, returnedRegion, definedRegion,
        BackwardSimulationDirection.INSTANCE);

    // The defined variable counts as processed on the caller side, since the callee's return
    // supplies its value from here on.
    UDefinitionSimulator.processedDefinitionLhs(context, definedVariable, definedRegion);
    return returnedRegion;
  }

  public static final BackwardMethodEnteringSimulator INSTANCE = new BackwardMethodEnteringSimulator();
}
