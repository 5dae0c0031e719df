/*
 * Static helpers that answer questions about symbolic regions against a simulation state. They
 * compare regions directly, through reference targets or through their values, and classify region
 * types as primitive, union or atomic. They also look up subregion bindings, reaching an array's
 * bindings through the regions that refer to it, and flatten nested structure fields. The class
 * keeps no state of its own.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.NotEqualityFactResolver;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class URegion {

	/**
	 * Only scalar regions can be primitive; every other region reports false without any type
	 * check.
	 */
	public static boolean isPrimitive(Region region) {
		if (region instanceof ScalarRegion) {
			return ((ScalarRegion) region).getType().isPrimitive();
		} else {
			return false;
		}
	}

	/**
	 * Tries three matches in order: direct equality, then first's reference target against second,
	 * then first against second's reference target. The two targets are never compared with each
	 * other, so two distinct regions referring to the same target do not match.
	 */
	public static boolean isRegionOrReferenceTargetEqual(Region first, Region second,
			AbstractSimulationState simulationState) {

		if (areEquals(first, second)) {
			return true;
		}

		// check if second Region equals to first.target or first equals second.target
		Region firstRefTarget = USimulationStateReading.getReferenceTarget(simulationState, first);
		if (areEquals(firstRefTarget, second)) {
			return true;
		}
		
		Region secondRefTarget = USimulationStateReading.getReferenceTarget(simulationState, second);
		if (areEquals(first, secondRefTarget)) {
			return true;
		}

		return false;
	}

	/**
	 * Null on either side yields false, even when both sides are null.
	 */
	public static boolean areEquals(Region first, Region second){
		if (first != null && second != null){
			return first.equals(second);
		}
		return false;
	}
	
	/**
	 * An array yields the simple type of its initial component type, and a structure yields the
	 * defined type of its refineable simple type. Any other compound region, or a missing type
	 * along the way, gives null.
	 */
	public static IModelType getSimpleType(CompoundRegion<?> compoundRegion) {
		if (compoundRegion instanceof ArrayRegion) {
			RefineableGeneralType componentType = ((ArrayRegion) compoundRegion).getGeneralType();
			IModelGeneralType initialComponentType = componentType.getInitialComponentType();
			return initialComponentType != null ? initialComponentType.getSimpleType() : null;
		} else if (compoundRegion instanceof StructureRegion) {
			RefineableGeneralType componentType = ((StructureRegion) compoundRegion).getGeneralType();
			RefineableType refSimpleType = componentType.getSimpleType();
			return refSimpleType != null ? refSimpleType.getDefined() : null;
		}

		return null;
	}
	
	/**
	 * True only for a structure region whose defined type carries the union flag.
	 */
	public static boolean isUnion(Region region) {
		if (region instanceof StructureRegion == false) {
			return false;
		}
		RefineableType parentType = ((StructureRegion) region).getType();
		IModelType simpleType = parentType != null ? parentType.getDefined() : null;
		return simpleType != null && UFlags.isUnion(simpleType.getFlags());
	}

	/**
	 * Only an unknown reference value can have facts. Each binary fact on it with a plus or minus
	 * operator is passed through NotEqualityFactResolver.transform with arrayValue. The region
	 * that the resulting left-hand side refers to is kept if it is an ArrayRegion.
	 */
	public static List<ArrayRegion> getArrayRegionsMovedByPointer(ArrayRegion arrayRegion,
			PathSimulationState simState) {

		Value arrayValue = simState.getReference(arrayRegion);
		// Returns an immutable empty list here, unlike the mutable list built below.
		if (!(arrayValue instanceof UnknownValue)) return Collections.emptyList();
		
		List<ArrayRegion> result = new ArrayList<ArrayRegion>();
		Collection<IFact> facts = simState.getFacts((UnknownValue)arrayValue);
		
		for (IFact fact : facts) {
			if (!(fact instanceof BinaryExpressionFact)) continue;
			
			BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;
			BinaryOperator operator = binaryFact.getExpression().getOperator();
			if (!UOperator.isAnyOf(operator, UOperator.PLUS_MINUS)) continue;

			binaryFact = NotEqualityFactResolver.transform(binaryFact, arrayValue);
			Region newArrayRegion = simState.getReferenceTarget(binaryFact.getLeftHandSide());
			if (newArrayRegion instanceof ArrayRegion) {
				result.add((ArrayRegion)newArrayRegion);
			}
		}
		
		return result;
	}

	/**
	 * Gets the initial type of the region. If region is a scalar region or a
	 * compound region then returns a type used region initialization. If region
	 * is neither compound region nor scalar region then returns null. 
	 * @param region region to get type
	 * @return type used during initialization of the region or null 
	 */
	public static IModelGeneralType getInitType(Region region) {
		if (region instanceof ScalarRegion) {
			return ((ScalarRegion) region).getType();
		} else if (region instanceof CompoundRegion<?>) {
			CompoundRegion<?> compRegion = (CompoundRegion<?>) region;
			return compRegion.getGeneralType().getBaseIModelGeneralType();
		}
		return null;
	}
	
	/**
	 * A region that is neither scalar nor compound has no init type and so counts as not atomic.
	 */
	public static boolean isRegionTypeAtomic(Region region) {
		IModelGeneralType initType = getInitType(region);
		return initType != null && UModelGeneralType.isAtomic(initType);
	}

	/**
	 * Checks if given <code>region</code> is a subregion of atomic structure region. 
	 * @param region - region to test
	 * @param pss - path simulation state
	 * @return <code>true</code> if region is a direct or indirect subregion of atomic
	 * structure region
	 */
	public static boolean isSubRegionOfAtomicStructRegion(Region region, PathSimulationState pss) {
		// Only field bindings are followed, and the loop returns on the first one found. A region
		// bound into several structures is therefore judged by that single parent, recursing
		// upward until an atomic structure is found or no field binding remains.
		Set<SubRegionBinding> subRegionBindings = pss.getSubRegionBindings(region);
		for (SubRegionBinding binding : subRegionBindings) {
			if (!(binding instanceof FieldBinding)) 
				continue;
			FieldBinding fieldBinding = (FieldBinding)binding;
			StructureRegion parentRegion = fieldBinding.getParentRegion();
			return isRegionTypeAtomic(parentRegion)
					|| isSubRegionOfAtomicStructRegion(parentRegion, pss);
		}
		return false;
	}

	public static Set<SubRegionBinding> getSubRegionBinding(Region region, PathSimulationState simState) {
		// The cast selects the ArrayRegion overload at compile time, so this call does not recurse
		// into itself.
		if (region instanceof ArrayRegion)
			return getSubRegionBinding((ArrayRegion)region, simState);
		return (simState.getSubRegionBindings(region));
	}

	public static Set<SubRegionBinding> getSubRegionBinding(ArrayRegion arrayRegion,PathSimulationState simState){
		Collection<Region> refferingRegions = USimulationStateReading.getReferringRegions(simState,arrayRegion);
		// The HashSet merges bindings, so one reached through several referring regions appears
		// only once.
		Set<SubRegionBinding> bindings = new HashSet<SubRegionBinding>();
		for(Region region : refferingRegions ){
			for(SubRegionBinding binding : simState.getSubRegionBindings(region)){
				bindings.add( binding );
			}
		}
		return bindings;
	}
	
	/**
	 * Descends depth-first into structure subregions only; array and scalar subregions are added
	 * but not entered. For example, field a holding structure S2 whose field b holds a scalar
	 * gives both (a, S2) and (b, scalar).
	 */
	public static Set<Map.Entry<IModelField, Region>> getAllSubRegionsEntrySet(StructureRegion structRegion) {
        Set<Map.Entry<IModelField, Region>> result = new HashSet<Map.Entry<IModelField, Region>>();
        for (Map.Entry<IModelField, Region> entry : structRegion.getSubRegionsEntrySet()) {
            result.add(entry);
            if (entry.getValue() instanceof StructureRegion) {
                result.addAll(getAllSubRegionsEntrySet((StructureRegion) entry.getValue()));
            }
        }
        return result;
    }
	
	/**
	 * Checks if region1 is equal to region2 or both regions have equal values in the given state
	 */
	public static boolean areRegionsOrValuesEqual(Region region1, Region region2,
			PathSimulationState simState) {
		if (region1 == null || region2 == null) {
			return false;
		} else if (region1.equals(region2)) {
			return true;
		} else {
			Value value1 = USimulationStateReading.getRegionValue(simState, region1);
			Value value2 = USimulationStateReading.getRegionValue(simState, region2);
			// Values are compared only when both regions have one; a missing value on either side
			// yields false.
			if (value1 != null && value2 != null) {
				return value1.equals(value2);
			}
		}
		return false;
	}
}
