/*
 * Computes affected expressions or regions for a modeled call, calling initializeNonNullReference
 * in the simulation context on a pointer's scalar region before it forms the pointer's
 * dereference. Two parallel paths exist: getAffectedElementsRegions builds regions and
 * getAffectedElements builds expressions. Each walks the returned value, the target object and the
 * parameters in that order, applying the descriptor flags to each. An expression that is not an
 * lvalue with a scalar region is not dereferenced; it is passed through unchanged in place of its
 * dereference.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;

import java.util.ArrayList;
import java.util.List;

public class UAffectedElementOld {
	
	/**
	 * A null descriptor gives an empty list. Regions are appended in returned value, target
	 * object, parameter order, and the same region may appear more than once.
	 */
	public static List<Region> getAffectedElementsRegions(IMethodDescriptor descriptor, IMethodCall methodCall, boolean bReturnedValue, boolean bThis, boolean bParameters, RuleState ruleState ){
		List<Region> affectedElements = new ArrayList<Region>();
		
		if (descriptor == null) {
			return affectedElements;
		}
		
		if (bReturnedValue) {
			collectAffectedElementsRegions(descriptor.getReturnedValueDescriptor(), affectedElements, methodCall.getDefinedVariable(), ruleState);
		}
		if (bThis) {
			collectAffectedElementsRegions(descriptor.getThisValueDescriptor(), affectedElements, methodCall.getTargetObject(), ruleState);
		}
		if (bParameters) {
			ISimpleExpression[] aParameters = methodCall.getParameters();
			
			for (int i = 0; i < aParameters.length; ++i) {
				collectAffectedElementsRegions(descriptor.getParameterDescriptor(i), affectedElements, aParameters[i], ruleState);
			}
		}
		
		return affectedElements;
	}
	
	/**
	 * The early return covers only a null from dereferIfPossible. A non-scalar expression comes
	 * back unchanged, so with the deref flag its own region is added, a second time if it is also
	 * affected.
	 */
	private static void collectAffectedElementsRegions(IMethodDescriptor.LValueDescriptor descriptor, List<Region> affectedElements, ISimpleExpression expression, RuleState ruleState) {
		if (!descriptor.areAnyAffected() || expression == null) {
			return;
		}

		PathSimulationState state = ruleState.getPath().getSimulationState();
		
		if (descriptor.isAffected()) {
			addRegionToList(affectedElements, expression, state);
		}
		
		if (descriptor.isDerefAffected() || descriptor.isDoubleDerefAffected()) {
			ISimpleExpression pointerDeref = dereferIfPossible(expression, ruleState);
			if (pointerDeref == null) {
				return;
			}
			
			if(descriptor.isDerefAffected()) {
				// Adds the array region itself when the pointer's reference target is an
				// ArrayRegion, and otherwise the region of the dereference expression.
				dereferIfPossible(expression, ruleState, affectedElements);
			}
			// Dereferences the result once more. For a scalar pointer p, if *p also has a scalar
			// region this yields **p; otherwise *p comes back unchanged and its own region is
			// added.
			if (descriptor.isDoubleDerefAffected()) {
				pointerDeref = dereferIfPossible(pointerDeref, ruleState);
				if (pointerDeref != null) {
					addRegionToList(affectedElements, pointerDeref, state);
				}
			}
		}
	}
	
	/**
	 * Region-list counterpart of the two-argument overload. A non-scalar or non-lvalue expression
	 * contributes its own region, if it has one.
	 */
	private static void dereferIfPossible(ISimpleExpression expression, RuleState ruleState, List<Region> affectedElements ) {
		Region region = getRegion(expression, ruleState);

		if (expression instanceof ILValue && region instanceof ScalarRegion) {
			USimulationState.initializeNonNullReference(ruleState.getSimulationContext(), (ScalarRegion) region);
			
			Region refRegion = USimulationStateReading.getReferenceTarget(ruleState.getSimulationState(), region);
			if (refRegion instanceof ArrayRegion) {
				affectedElements.add(refRegion);
			}
			else {
				addRegionToList(affectedElements, PointerDeref.get((ILValue) expression), ruleState.getPath().getSimulationState());
			}
		}
		else {
			addRegionToList(affectedElements, expression, ruleState.getPath().getSimulationState());
		}
	}
	
	/**
	 * Ignores non-lvalues and lvalues without a region, so the list can hold fewer regions than
	 * there are affected flags.
	 */
	private static void addRegionToList(List<Region> affectedElements,
			ISimpleExpression expression, PathSimulationState state) {
		if (expression instanceof ILValue) {
			Region region = USimulationStateReading.getRegion(state,(ILValue) expression);
			if (region != null) {
				affectedElements.add(region);
			}
		}
	}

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
	 * Mirrors the region version but collects expressions. With both dereference flags set on a
	 * scalar pointer p, it adds *p and then **p, or *p a second time if *p has no scalar region.
	 */
	private static void collectAffectedElements(IMethodDescriptor.LValueDescriptor descriptor, List<ISimpleExpression> affectedElements, ISimpleExpression expression, RuleState ruleState) {
		if (!descriptor.areAnyAffected() || expression == null) {
			return;
		}

		if (descriptor.isAffected()) {
			affectedElements.add(expression);
		}

		if (descriptor.isDerefAffected() || descriptor.isDoubleDerefAffected()) {
			ISimpleExpression pointerDeref = dereferIfPossible(expression, ruleState);
            if (pointerDeref == null) {
            	return;
            }
			
			if(descriptor.isDerefAffected()) {
				affectedElements.add(pointerDeref);
			}
			
			if (descriptor.isDoubleDerefAffected()) {
				pointerDeref = dereferIfPossible(pointerDeref, ruleState);
				if (pointerDeref != null) {
					affectedElements.add(pointerDeref);
				}
			}
			
		}
	}
	
	/**
	 * Calls initializeNonNullReference on the scalar region before returning the dereference. A
	 * non-lvalue, or an lvalue whose region is missing or not scalar, is returned unchanged.
	 */
	private static ISimpleExpression dereferIfPossible(ISimpleExpression expression, RuleState ruleState) {
		Region region = getRegion(expression, ruleState);

		if (expression instanceof ILValue && region instanceof ScalarRegion) {
			USimulationState.initializeNonNullReference(ruleState.getSimulationContext(), (ScalarRegion) region);
			return PointerDeref.get((ILValue)expression);
		}
		
		return expression;
	}

	/**
	 * Only lvalues resolve, through the path's simulation state; anything else yields null.
	 */
	public static Region getRegion(ISimpleExpression expression, RuleState ruleState) {
		if (expression instanceof ILValue) {
			return USimulationStateReading.getRegion(ruleState.getPath().getSimulationState(), (ILValue)expression);
		}
		return null;
	}
}
