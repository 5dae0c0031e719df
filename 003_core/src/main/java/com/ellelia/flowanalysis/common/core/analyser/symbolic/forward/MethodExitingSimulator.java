/*
 * Simulates the return from a called method into its caller along one path. exit pops the callee's
 * frame of method variables and lets initializeCallerVariables put a caller frame back when the
 * stack has become empty. It then carries tracking, alias definitions and parameter equalities
 * from the callee's parameter regions to the caller's actual arguments, refines the type of the
 * called-on object and merges its callee region into the caller's target expression. Next the
 * callee's returned region is copied into the call's defined variable, and a constructor's
 * temporary object is deallocated if the constructor threw. The popped frame is freed last, after
 * all its regions have been read.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.DoesnotImplementTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.rules.AliasDefinitionsFinder;
import com.ellelia.flowanalysis.common.core.util.UMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.Collection;

/**
 * This class provides static methods that are used to process a method exiting.
 * 
 */
public class MethodExitingSimulator extends MethodSimulator {
	/**
	 * The only constructor is private, so the class is used only through its static methods.
	 */
	private MethodExitingSimulator() {
	}
	
	/*
	 * Prerequisite: called target region has maintained its attributes, i.e.
	 * the target region's value exists in the simulation state.
	 */
	private static void initializeCallerVariables(MethodCallPathElement methodCallElement, MethodVariables removedMethodVariables, 
			                                       ISimulationContext context) {
		PathSimulationState simulationState = context.getSimulationState();
		Environment environment = simulationState.getEnvironment();
		if (!environment.getCallsStackVariables().isEmpty()) {
			//inner function call already initialized
			return;
		}
		ScalarRegion calledTargetObjectRegion = (ScalarRegion) removedMethodVariables.getTargetObjectRegion(); //TODO: virtual
		IMethodCall methodCall = methodCallElement.getMethodCall();
		ITyped targetObject = methodCall.getTargetObject();
		// Only a call on this hands the callee's target region to the new caller frame as its own
		// target region; for any other target expression createMethodVariables receives null.
		Region callerTargetObjectRegion = null;
		if (targetObject instanceof ThisReference) {
			callerTargetObjectRegion = calledTargetObjectRegion;
		}
		environment.pushCallStackVariables(
				SimulationDirection.createMethodVariables(context, methodCallElement, false, 
				callerTargetObjectRegion));
		// Runs only after the caller frame is pushed, because it resolves the caller's argument
		// expressions to regions.
		applyAliasesInformation(context, removedMethodVariables, methodCallElement);
		// The remaining steps write type facts and the target's value into the caller's target
		// expression. They need an lvalue to receive them and a callee target region to read from,
		// and are skipped otherwise.
		if (!(targetObject instanceof ILValue)) {
			return;
		}
		if (calledTargetObjectRegion == null) {
			return;
		}
		
		Value calledTargetObjectValue = simulationState.getValue(calledTargetObjectRegion);
		// Both target methods are passed: the path element's one supplies a declaring type to
		// refine against, while the call's one selects the this-type and decides the constructor
		// case.
		refineTargetObjectType(context, calledTargetObjectValue, 
				targetObject, methodCallElement.getTargetMethod(), calledTargetObjectRegion, 
				methodCallElement.getMethodCall().getTargetMethod(), methodCall.getCfg());
		mergeTargets(context, (ILValue) targetObject, calledTargetObjectRegion, calledTargetObjectValue);
	}

	/*
	 * alias propagation within method call: at the simulation of method exiting
	 * we are exiting called method and entering calling method and this
	 * corresponds to opposite alias propagations of alias propagations that
	 * was simulated during method entering
	 */
	private static void applyAliasesInformation(ISimulationContext context,
			MethodVariables calledMethodVariables, MethodCallPathElement methodCallPathElement) {
		// The listener's pre and post detached-simulation calls bracket the alias work, and the
		// finally block makes postDetachedSimulation run even if a step throws. Tracking is copied
		// first, then the call's parameter alias definitions are simulated as assignments, and
		// only then are actual parameters bound.
		context.getListener().preDetachedSimulation();
		try {
			IMethodCall methodCall = methodCallPathElement.getMethodCall();
			propagateToActualParameters(context, calledMethodVariables, methodCall);
			IDefinition[] aParameterAliasDefinitions = AliasDefinitionsFinder.INSTANCE.getParameterAliasDefinitions(methodCall);
			for (IDefinition aParameterAliasDefinition: aParameterAliasDefinitions) {
				ILValue[] definedVariables = aParameterAliasDefinition.getDefinedVariables();
				UDefinitionSimulator.simulateAliasAssignment(context, definedVariables, aParameterAliasDefinition);
			}
			bindActualParameters(context, methodCallPathElement, calledMethodVariables);
		} finally {
			context.getListener().postDetachedSimulation();
		}
	}

	/**
	 * Pairs callee parameter regions with caller argument expressions by position, up to the
	 * shorter of the two arrays, so surplus entries on either side are ignored. For a call f(x, 3)
	 * with callee regions r0 and r1, r0 is set equal to the region of x, while the value of r1 is
	 * set equal to the value of the constant 3.
	 */
	private static void bindActualParameters(ISimulationContext context,
			MethodCallPathElement methodCallPathElement, 
			MethodVariables exitedMethodVariables) {
		Region[] aActualParameterRegions = exitedMethodVariables.getActualParameterRegions();
		ISimpleExpression[] aActualParameters = methodCallPathElement.getMethodCall().getParameters();
		int length = Math.min(aActualParameterRegions.length, aActualParameters.length);
		for (int i = 0; i < length; i++) {
			ISimpleExpression parameterValue = aActualParameters[i];
			if (parameterValue instanceof ILValue) {
				Region actualParameterRegion = 
						USimulationState.getRegion(context, (ILValue)parameterValue);
				USimulationStateMerging.setEquals(context, aActualParameterRegions[i], actualParameterRegion, true);
			} else {
				Value actualParameterValue = 
						USimulationState.getValue(context, parameterValue);
				USimulationStateMerging.setEquals(USimulationState.getRegionValue(context, aActualParameterRegions[i]), 
						                          actualParameterValue, context);
			}
		}
	}

	/**
	 * Uses the same positional pairing as bindActualParameters but only copies listener tracking
	 * from each callee parameter region to the region of an lvalue argument; arguments that are
	 * not lvalues are skipped.
	 */
	private static void propagateToActualParameters(ISimulationContext context,
			MethodVariables calledMethodVariables, IMethodCall methodCall) {
		Region[] aActualParameterRegions = calledMethodVariables.getActualParameterRegions();
		ISimpleExpression[] aActualParameters = methodCall.getParameters();
		int length = Math.min(aActualParameterRegions.length, aActualParameters.length);
		for (int i = 0; i < length; i++) {
			ISimpleExpression parameterValue = aActualParameters[i];
			if (parameterValue instanceof ILValue) {
				Region actualParameterRegion = 
						USimulationState.getRegion(context, (ILValue)parameterValue);
				context.getListener().copyTracking(aActualParameterRegions[i], actualParameterRegion);
			}
		}
	}

	/*
	 * Called target region's attributes have been maintained (i.e. it may be
	 * regarded as a scope local variable now), merge it with caller target
	 * object.
	 */
	private static void mergeTargets(ISimulationContext context,
			ILValue targetObject, Region calledTargetObjectRegion,
			Value calledTargetObjectValue) {
		PathSimulationState simulationState = context.getSimulationState();
		Region region = USimulationState.getRegion(context, targetObject);
		// For a non-scalar caller region, a reference to that region is created and made equal to
		// the callee's target value.
		if (!(region instanceof ScalarRegion)) {
			Value reference = simulationState.createReference(region);
			USimulationStateMerging.setEquals(reference, calledTargetObjectValue, context);
			return;
		}
		ScalarRegion targetObjectRegion = (ScalarRegion) region;
		// A scalar region that already has a value is made equal to the callee region, with flag
		// false unlike the true used for parameters; an empty one takes over the callee's value
		// and its tracking.
		if (simulationState.getValue(targetObjectRegion) != null) {
			USimulationStateMerging.setEquals(context, calledTargetObjectRegion, targetObjectRegion, false);
			return;
		}
		simulationState.setValue(targetObjectRegion, calledTargetObjectValue);
		context.getListener().copyTracking(calledTargetObjectRegion, targetObjectRegion);
	}

	/**
	 * Adds type facts for the callee's this value: it implements the static type of the caller's
	 * target expression and the declaring type of the path element's target method, and it
	 * implements none of the state's denied types. A null refineable type means there is nothing
	 * to refine, so every step is skipped.
	 */
	private static void refineTargetObjectType(ISimulationContext context, Value thisReferenceValue,
			ITyped targetObject, IModelMethod targetMethod, ScalarRegion targetObjectRegion, 
			IModelMethod methodCallMethod, IMethodCfg cfg) {
		RefineableGeneralType thisType = USimulationState.getRefineableTypeForThisReference(context, methodCallMethod,
				targetObjectRegion, thisReferenceValue);
		if (thisType == null) {
			return;
		}
		PathSimulationState simulationState = context.getSimulationState();
		IModelGeneralType targetObjectType = targetObject.getType();
		IModelType simpleType = UModelGeneralType.getTargetSimpleType(targetObjectType);
		if (simpleType != null) {
			Modifications.apply(context, new ImplementsTypeRefinement(thisType, simpleType.toGeneralType()));
		}
		if (targetMethod != null) {
			Modifications.apply(context, new ImplementsTypeRefinement(thisType, targetMethod.getDeclaringType().toGeneralType()));
		}
		Collection<IModelType> deniedTypes = simulationState.getDeniedTypes();
		if (deniedTypes != null) {
			for (IModelType type : deniedTypes) {
				Modifications.apply(context, new DoesnotImplementTypeRefinement(thisType, type.toGeneralType()));
			}
		}
		// A constructor call fixes the object's defined type to the constructor's declaring type,
		// except when a constructor calls another constructor on this, where the object may be an
		// instance of a subclass.
		if (UFlags.isConstructor(methodCallMethod.getFlags())) {
			if (!(targetObject instanceof ThisReference) ||
					!UFlags.isConstructor(cfg.getMethod().getFlags())) { // no type refinement if we call base in el constructor
				thisType.getSimpleType().setDefined(methodCallMethod.getDeclaringType());
			}
		}
	}
	
	/**
	 * Popping comes first so initializeCallerVariables can see whether a caller frame is still on
	 * the stack; the popped frame stays readable until free is called at the end.
	 */
	public static void exit(MethodExit methodExit, ISimulationContext context) {
		PathSimulationState simulationState = context.getSimulationState();
		final MethodVariables exitedMethodVariables = (MethodVariables) simulationState.getEnvironment().popCallStackVariables();
		IMethodCall call = methodExit.getMethodCall();
		initializeCallerVariables(methodExit, exitedMethodVariables, context);
		processDefinitionPart(methodExit, context, exitedMethodVariables);
		// A constructor left through an exception produced no object, so when its target was a
		// temporary, the object that temporary points to is deallocated.
		if (UPathElement.isThrowingException(methodExit) && UFlags.isConstructor(call.getTargetMethod().getFlags())) {
			ITyped targetObject = call.getTargetObject();
			if (targetObject instanceof TemporaryVariable) {
				deletePointer(context, (ILValue) targetObject);
			}
		}
		exitedMethodVariables.free(context);
	}
	
	/**
	 * The listener is told about the deallocated target before the reference target is removed,
	 * while that target still exists in the state.
	 */
	private static void deletePointer(ISimulationContext context, ILValue deletedPointer) {
		SimulationState simulationState = context.getSimulationState();
		final Value pointerValue = USimulationState.getValue(context, deletedPointer);
		context.getListener().deallocation(simulationState.getReferenceTarget(pointerValue));
		simulationState.removeReferenceTarget(context, pointerValue);
	}

	private static void processDefinitionPart(MethodExit methodExit, ISimulationContext context, MethodVariables internalMethodVariables) {
		ILValue definedVariable = methodExit.getDefinedVariable();
		// When the call's result is not assigned to anything, nothing is copied.
		if (definedVariable == null) return;
		Region returnedRegion = internalMethodVariables.getReturnedRegion();
		// The result-not-null contract is applied before the null check, so it also runs when
		// there is no returned region.
		UMethodInfo.applyResultNotNullContract(context, methodExit, returnedRegion);
		if (returnedRegion == null) {  //return a null constant or a function call returning unspecified.
			return;
		}

		Region definedRegion = USimulationState.getRegion(context, definedVariable);
		if (returnedRegion instanceof ScalarRegion) {
			USimulationState.getRegionValue(context, returnedRegion);
		}
		// Copies from the callee's returned region into the caller's defined-variable region; the
		// callee frame has not been freed yet at this point.
		USimulationState.copyValue(context, returnedRegion, definedRegion);
	}
}
