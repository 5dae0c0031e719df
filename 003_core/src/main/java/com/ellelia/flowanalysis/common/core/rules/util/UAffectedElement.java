/*
 * Computes which expressions and memory regions a modeled method call affects, for rule
 * enforcement along a simulated path. Callers pass either a descriptor or a matcher that resolves
 * one from the call's target method. The descriptor then goes to one of two backends, chosen by
 * bInitializeNonNullReference: true selects UAffectedElementOld, which calls
 * initializeNonNullReference on scalar pointer regions while dereferencing, and false selects
 * UAffectedElementNew, which only reads the simulation state and records unresolved regions on the
 * RuleState. Overloads without that flag pass true, and overloads without selection flags include
 * the returned value, the target object and every parameter.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains calculation of affected elements based upon a method from model and
 * actual call to method.
 */
public class UAffectedElement {
	
	/**
	 * This overload and the next pass true for bInitializeNonNullReference, so the Old backend
	 * computes the elements.
	 */
	public static <T extends IMethodDescriptor> void invokeActionOnAffectedElement(AbstractMethodMatcher<T> methodMatcher, IMethodCall methodCall, RuleState ruleState, AbstractAffectedElementListener affectedElementListener) {
		invokeActionOnAffectedElement(methodMatcher, methodCall, ruleState, true, affectedElementListener);
	}
	
	public static void invokeActionOnAffectedElement(IMethodCallMatcher<ModelMethodDescriptor> methodMatcher, IMethodCall methodCall, RuleState ruleState, AbstractAffectedElementListener affectedElementListener) {
		invokeActionOnAffectedElement(methodMatcher, methodCall, ruleState, true, affectedElementListener);
	}

	/**
	 * The plain matcher finds the descriptor from the target method alone. The IMethodCallMatcher
	 * overload below also passes the call and the path's simulation state. Either way, a null
	 * descriptor makes the call do nothing.
	 */
	public static <T extends IMethodDescriptor> void invokeActionOnAffectedElement(AbstractMethodMatcher<T> methodMatcher, IMethodCall methodCall, RuleState ruleState, boolean bInitializeNonNullReference, AbstractAffectedElementListener affectedElementListener) {	
		T descriptor = methodMatcher.getAssociatedObject(methodCall.getTargetMethod());
		invokeActionOnAffectedElement(descriptor, methodCall, ruleState, affectedElementListener, bInitializeNonNullReference);
	}
	
	public static void invokeActionOnAffectedElement(IMethodCallMatcher<ModelMethodDescriptor> methodMatcher, IMethodCall methodCall, RuleState ruleState, boolean bInitializeNonNullReference, AbstractAffectedElementListener affectedElementListener) {
		IMethodDescriptor descriptor = methodMatcher.getAssociatedObject(methodCall, methodCall.getTargetMethod() ,ruleState.getPath().getSimulationState());
		invokeActionOnAffectedElement(descriptor, methodCall, ruleState, affectedElementListener, bInitializeNonNullReference);
	}
	
	/**
	 * Reports each affected expression to the listener in list order. An ILValue triggers two
	 * callbacks, first the ILValue overload and then the ISimpleExpression overload, both with the
	 * region resolved from the path's simulation state. Any other expression gets only the second
	 * callback, with a null region.
	 */
	public static void invokeActionOnAffectedElement(IMethodDescriptor descriptor, IMethodCall methodCall, RuleState ruleState, IAffectedElementListener affectedElementListener, boolean bInitializeNonNullReference) {
		if (descriptor == null) {
			return;
		}
		List<ISimpleExpression> affectedElements = getAffectedElements(descriptor, methodCall, ruleState, bInitializeNonNullReference);
		
		for (ISimpleExpression expression : affectedElements) {
			Region region = null;

			if (expression instanceof ILValue) {
				region = USimulationStateReading.getRegion(ruleState.getPath().getSimulationState(), (ILValue)expression);
				affectedElementListener.performAction((ILValue)expression, region);
			}

			affectedElementListener.performAction(expression, region);
		}
	}
	
	public static List<Region> getAffectedElementsRegions(IMethodDescriptor descriptor, IMethodCall methodCall, RuleState ruleState ){
		return getAffectedElementsRegions(descriptor, methodCall, true, true, true, ruleState, true);
	}
	
	/**
	 * Returns regions rather than expressions. True selects the Old backend, which calls
	 * initializeNonNullReference on scalar pointer regions. False selects the New one, which can
	 * register regions on ruleState as waiting for a dereference.
	 */
	public static List<Region> getAffectedElementsRegions(IMethodDescriptor descriptor, IMethodCall methodCall, boolean bReturnedValue, boolean bThis, boolean bParameters, RuleState ruleState, boolean bInitializeNonNullReference ){
		if (bInitializeNonNullReference) {
			return UAffectedElementOld.getAffectedElementsRegions(descriptor, methodCall, bReturnedValue, bThis, bParameters, ruleState);
		}
		else {
			return UAffectedElementNew.getAffectedElementsRegions(descriptor, methodCall, bReturnedValue, bThis, bParameters, ruleState);
		}
	}
	
	/**
	 * Returns null both when nothing is affected and when more than one element is. For example, a
	 * descriptor that marks both this and one parameter yields two entries, so the result is null.
	 */
	public static ISimpleExpression getSingleAffectedElement(IMethodDescriptor descriptor, IMethodCall methodCall, RuleState ruleState) {
		List<ISimpleExpression> expressions = getAffectedElements(descriptor, methodCall, true, true, true, ruleState, true);
		return expressions.size() == 1 ? expressions.get(0) : null;
	}
	
	public static List<ISimpleExpression> getAffectedElements(IMethodDescriptor descriptor, IMethodCall methodCall, RuleState ruleState) {
		return getAffectedElements(descriptor, methodCall, true, true, true, ruleState, true);
	}
	
	public static List<ISimpleExpression> getAffectedElements(IMethodDescriptor descriptor, IMethodCall methodCall, RuleState ruleState, boolean bInitializeNonNullReference) {
		return getAffectedElements(descriptor, methodCall, true, true, true, ruleState, bInitializeNonNullReference);
	}
	
	public static List<ISimpleExpression> getAffectedElements(IMethodDescriptor descriptor, IMethodCall methodCall, boolean bReturnedValue, boolean bThis, boolean bParameters, RuleState ruleState) {
		return getAffectedElements(descriptor, methodCall, bReturnedValue, bThis, bParameters, ruleState, true);
	}
	
	/**
	 * Every expression overload dispatches through here. Elements come back in the order returned
	 * value, target object, then parameters by index, and a null descriptor gives an empty list.
	 */
	public static List<ISimpleExpression> getAffectedElements(IMethodDescriptor descriptor, IMethodCall methodCall, boolean bReturnedValue, boolean bThis, boolean bParameters, RuleState ruleState, boolean bInitializeNonNullReference) {
		if (bInitializeNonNullReference) {
			return UAffectedElementOld.getAffectedElements(descriptor, methodCall, bReturnedValue, bThis, bParameters, ruleState);
		}
		else {
			return UAffectedElementNew.getAffectedElements(descriptor, methodCall, bReturnedValue, bThis, bParameters, ruleState);
		}
	}

	/**
	 * The LinkedHashSet drops a region seen twice, such as one variable passed both as the target
	 * and as a parameter, and keeps first-seen order. Non-lvalues and expressions whose region
	 * cannot be resolved are skipped.
	 */
	public static Set<Region> getRegions(List<ISimpleExpression> expressions, RuleState ruleState) {
		Set<Region> regions = new LinkedHashSet<Region>();
		
		for (ISimpleExpression expression : expressions) {
			Region		region	= getRegion(expression, ruleState);
			
			if (region != null) {
				regions.add(region);
			}
		}

		return regions;
	}

	/**
	 * Only lvalues can have a region; any other expression, including null, yields null.
	 */
	public static Region getRegion(ISimpleExpression expression, RuleState ruleState) {
		if (expression instanceof ILValue) {
			return USimulationStateReading.getRegion(ruleState.getPath().getSimulationState(), (ILValue)expression);
		}
		return null;
	}

	/**
	 * Unlike the other lookups, this one matches against ruleState.getSimulationState() rather
	 * than the path's state. With no matching descriptor it returns an empty list; otherwise it
	 * uses the Old backend with all three selections on.
	 */
	public static List<ISimpleExpression> getAffectedElementsForMatcher(MethodCallPathElement element, RuleState ruleState, IMethodCallMatcher<ModelMethodDescriptor> forwardParameterMatcher) {
		List<ISimpleExpression> affectedElements = new ArrayList<ISimpleExpression>();
		IMethodCall call = element.getMethodCall();
		IMethodDescriptor forwardParameterDescriptor = forwardParameterMatcher.getAssociatedObject(call, element.getTargetMethod(), ruleState.getSimulationState());
		if (forwardParameterDescriptor != null) {
			affectedElements = getAffectedElements(forwardParameterDescriptor, call, ruleState);
		}
		return affectedElements;
	}

}
