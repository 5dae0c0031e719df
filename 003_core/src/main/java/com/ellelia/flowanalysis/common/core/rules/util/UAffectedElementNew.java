/*
 * Lists the expressions a modeled call affects, reading the simulation state but never changing
 * it. For the returned value, target object and each parameter whose descriptor marks it, it adds
 * the expression itself and, for dereference flags, the deepest dereference whose region already
 * resolves. When a dereference cannot be resolved yet, it adds the shallower expression instead
 * and records that region on the RuleState as waiting for a single or double pointer dereference.
 * getAffectedElementsRegions maps the result to regions through the path's simulation state.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains calculation of affected elements based upon a method from model and
 * actual call to method.
 */
public class UAffectedElementNew {

	public static List<Region> getAffectedElementsRegions(IMethodDescriptor descriptor, IMethodCall methodCall, boolean bReturnedValue, boolean bThis, boolean bParameters, RuleState ruleState ){
		List<ISimpleExpression> affectedElements = getAffectedElements(descriptor, methodCall, bReturnedValue, bThis, bParameters, ruleState);
		
		return getListRegions(affectedElements, ruleState);
	}
	
	/**
	 * A null descriptor gives an empty list. Order is returned value, target object, then
	 * parameters by index, and a null defined variable or target object is skipped.
	 */
	public static List<ISimpleExpression>   getAffectedElements(IMethodDescriptor descriptor, IMethodCall methodCall, boolean bReturnedValue, boolean bThis, boolean bParameters, RuleState ruleState) {
		List<ISimpleExpression> affectedElements = new ArrayList<ISimpleExpression>();
		
		if (descriptor == null) {
			return affectedElements;
		}
		
		if (bReturnedValue) {
			collectAffectedElements(descriptor.getReturnedValueDescriptor(), affectedElements, methodCall.getDefinedVariable(), ruleState);
		}
		if (bThis) {
			collectAffectedElements(descriptor.getThisValueDescriptor(), affectedElements, methodCall.getTargetObject(), ruleState);
		}
		if (bParameters) {
			ISimpleExpression[] aParameters = methodCall.getParameters();
			
			for (int i = 0; i < aParameters.length; ++i) {
				collectAffectedElements(descriptor.getParameterDescriptor(i), affectedElements, aParameters[i], ruleState);
			}
		}
		
		return affectedElements;
	}
	
	/**
	 * Yields the dereference of an lvalue only when the simulation state already holds a region
	 * for it; non-lvalues and unresolved dereferences give null.
	 */
	private static PointerDeref dereferIfPossible(ISimpleExpression expression, RuleState ruleState ) {
		if (!(expression instanceof ILValue)) {
			return null;
		}
		
		PointerDeref pd = PointerDeref.get((ILValue)expression);
		
		if (getRegion(pd, ruleState) == null) {
			return null;
		}
		return pd;
	}

	/**
	 * One expression can contribute several entries, even the same one twice: if it is both
	 * affected and deref-affected but its target has no region, it is added once directly and
	 * again as the fallback.
	 */
	private static void collectAffectedElements(IMethodDescriptor.LValueDescriptor descriptor, List<ISimpleExpression> affectedElements, ISimpleExpression expression, RuleState ruleState) {
		if (!descriptor.areAnyAffected() || expression == null) {
			return;
		}

		if (descriptor.isAffected()) {
			affectedElements.add(expression);
		}

		// If the pointer itself has no region, the method returns without adding anything, which
		// also skips the double-dereference case. getRegion of a null dereference is null, so an
		// unresolved target falls to the else branch.
		if (descriptor.isDerefAffected()) {
			Region region = getRegion(expression, ruleState);
			if (region == null) {
				return;
			}
			PointerDeref pointerDeref = dereferIfPossible(expression, ruleState);
			
			if (getRegion(pointerDeref, ruleState) != null) {
				affectedElements.add(pointerDeref);
			} else {
			    affectedElements.add(expression);
			    ruleState.addRegionWaitingForPointerDeref(region);
			}
		}

		// Resolves as deep as the state allows, shown for a pointer p. If *p has no region, p is
		// added and p's region is queued for a double dereference. If *p resolves but **p does
		// not, *p is added and *p's region is queued for a single dereference. If both resolve,
		// **p is added.
		if (descriptor.isDoubleDerefAffected()) {
			Region regionExpression = getRegion(expression, ruleState);
			if (regionExpression == null) {
				return;
			}
			PointerDeref pointerDeref = dereferIfPossible(expression, ruleState);
			Region pointerDerefRegion = getRegion(pointerDeref, ruleState);

			if (pointerDerefRegion == null) {
				affectedElements.add(expression);
				ruleState.addRegionWaitingForDoublePointerDeref(regionExpression);
			} else {
				PointerDeref pointerDoubleDeref = dereferIfPossible(pointerDeref, ruleState);
				Region pointerDoubleDerefRegion = getRegion(pointerDoubleDeref, ruleState);
				
				if (pointerDoubleDerefRegion != null) {
					affectedElements.add(pointerDoubleDeref);
				} else {
					affectedElements.add(pointerDeref);
					ruleState.addRegionWaitingForPointerDeref(pointerDerefRegion);
				}
			}
		}
	}
	
	/**
	 * Unlike UAffectedElement.getRegions, this keeps duplicates and list order, so one region can
	 * appear several times.
	 */
	private static List<Region> getListRegions(List<ISimpleExpression> expressions, RuleState ruleState) {
		List<Region> regions = new ArrayList<Region>();
		
		for (ISimpleExpression expression : expressions) {
			Region		region	= getRegion(expression, ruleState);
			
			if (region != null) {
				regions.add(region);
			}
		}

		return regions;
	}
	
	public static Region getRegion(ISimpleExpression expression, RuleState ruleState) {
		if (expression instanceof ILValue) {
			return USimulationStateReading.getRegion(ruleState.getPath().getSimulationState(), (ILValue)expression);
		}
		return null;
	}
}
