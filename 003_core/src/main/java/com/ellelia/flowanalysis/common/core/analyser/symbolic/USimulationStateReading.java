package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.presentation.RegionReferencesDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.SimulationPresentationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The utility class for reading information from simulation states.
 */
public final class USimulationStateReading {

	private USimulationStateReading() {
	}

	/**
	 * Returns the value of the passed simple expression. For an lvalue the value stored in its region is returned, a
	 * {@link Value} is returned as it is and for an array length access the length of the referred array is returned.
	 * 
	 * @param simulationState
	 *            the simulation state used for getting the simple expression value
	 * @param simpleExpression
	 *            the simple expression whose value is requested
	 * @return the value corresponding to the passed simple expression or <code>null</code> if it cannot be determined
	 */
	public static Value getValue(AbstractSimulationState simulationState, ISimpleExpression simpleExpression) {
		if (simpleExpression instanceof ILValue) {
			return getValue(simulationState, (ILValue) simpleExpression);
		}
		if (simpleExpression instanceof Value) {
			return (Value) simpleExpression;
		}
		if (simpleExpression instanceof ArrayLengthAccess) {
			return getArrayLength(simulationState, (ArrayLengthAccess) simpleExpression);
		}

		return null;
	}

	/**
	 * Returns the length of the array denoted by the passed simple expression.
	 * 
	 * @param simulationState
	 *            the simulation state used for getting the value
	 * @param arrayLengthAccess
	 *            the expression denoting the array whose length is requested
	 * @return the length of the array denoted by the passed simple expression or <code>null</code> if it cannot be
	 *         determined
	 */
	private static Value getArrayLength(AbstractSimulationState simulationState, ArrayLengthAccess arrayLengthAccess) {
		ILValue array = arrayLengthAccess.getArray();
		Region region = getRegion(simulationState, array);
		if (region == null) {
			return null;
		}

		Region referenceRegion = getReferenceTarget(simulationState, region);
		if (referenceRegion instanceof ArrayRegion) {
			return ((ArrayRegion) referenceRegion).getLength();
		}

		return null;
	}

	/**
	 * Returns the value stored in the region bound to the passed lvalue.
	 * 
	 * @param simulationState
	 *            the simulation state used for getting the value
	 * @param lvalue
	 *            the lvalue whose value is requested
	 * @return the value corresponding to the passed lvalue or <code>null</code> if no region is bound to it
	 */
	public static Value getValue(AbstractSimulationState simulationState, ILValue lvalue) {
		Region region = getRegion(simulationState, lvalue);
		if (region == null) {
			return null;
		}
		return simulationState.getValue(region);
	}

	/**
	 * Delegates to {@link AbstractSimulationState#getValue(Region)}.
	 * 
	 * @param simulationState
	 *            the simulation state used for getting the value
	 * @param region
	 *            the region whose value is requested
	 * @return the value corresponding to the passed region
	 */
	public static Value getRegionValue(AbstractSimulationState simulationState, Region region) {
		return simulationState.getValue(region);
	}

	/**
	 * Returns region bound to specified <code>lvalue</code>. Calls
	 * {@link #getRegion(AbstractSimulationState, ISimpleLValueTable, ILValue)}.
	 * 
	 * @param simulationState
	 *            the simulation state from which the region should be returned
	 * @param lvalue
	 *            the lvalue to check
	 * @return region corresponding to the gotten <code>lvalue</code> or <code>null</code> if not exists
	 */
	public static Region getRegion(AbstractSimulationState simulationState, ILValue lvalue) {
		if (lvalue == null) {
			return null;
		}

		return getRegion(simulationState, simulationState.getSimpleLValueTable(), lvalue);
	}

	/**
	 * Returns region bound to specified <code>expression</code> if it represents an LValue. Calls
	 * {@link #getRegion(AbstractSimulationState, ISimpleLValueTable, ILValue)}.
	 * 
	 * @param simulationState
	 *            the simulation state from which the region should be returned
	 * @param expression
	 *            the expression to check
	 * @return region corresponding to the gotten <code>lvalue</code> or <code>null</code> if not exists or
	 *         <code>expression</code> does not represents an LValue
	 */
	public static Region getRegion(AbstractSimulationState simulationState, IExpression expression) {
		return expression instanceof ILValue
		        ? getRegion(simulationState, simulationState.getSimpleLValueTable(), (ILValue) expression)
		        : null;
	}

	/**
	 * Gets the region associated with passed <code>lvalue</code> expression.
	 * <p>
	 * Lvalues other than variable wrappers, field accesses, pointer dereferences and array element accesses are looked
	 * up in the passed table with regions.
	 * 
	 * @param simulationState
	 *            the simulation state from which the region should be returned
	 * @param simpleLValueTable
	 *            the regions mapping
	 * @param lvalue
	 *            the expression based on which the region is got back
	 * 
	 * @return corresponding region or <code>null</code> if cannot be determined
	 */
	public static Region getRegion(AbstractSimulationState simulationState, ISimpleLValueTable simpleLValueTable,
	        ILValue lvalue) {
		if (lvalue instanceof VariableWrapper) {
			// A wrapper resolves to the region of the variable it wraps.
			return getRegion(simulationState, simpleLValueTable, ((VariableWrapper) lvalue).getOriginalVariable());
		} else if (lvalue instanceof FieldAccess) {
			return getFieldRegion(simulationState, simpleLValueTable, (FieldAccess) lvalue);
		} else if (lvalue instanceof PointerDeref) {
			return getPointerDerefRegion(simulationState, simpleLValueTable, (PointerDeref) lvalue);
		} else if (lvalue instanceof ArrayElementAccess) {
			return getArrayElementRegion(simulationState, simpleLValueTable, (ArrayElementAccess) lvalue);
		} else {
			// Any lvalue not matched above is cast to ISimpleLValue; another ILValue kind would
			// fail the cast here.
			return simpleLValueTable.getRegion((ISimpleLValue) lvalue);
		}
	}

	/**
	 * Returns a region representing the target object for the passed <code>methodCall</code>.
	 * 
	 * @param methodCall
	 *            the method call
	 * @param simulationState
	 *            the current simulation state
	 * @return the region representing the target object of <code>methodCall</code> or <code>null</code> if the target
	 *         object is not an lvalue
	 */
	public static Region getTargetObjectRegion(IMethodCall methodCall, AbstractSimulationState simulationState) {
		ITyped targetObject = methodCall.getTargetObject();
		if (targetObject instanceof ILValue) {
			return getRegion(simulationState, (ILValue) targetObject);
		}

		return null;
	}

	/**
	 * Returns the target of the reference stored in the passed region.
	 * 
	 * @param simulationState
	 *            the simulation state from which the region should be returned
	 * @param referenceRegion
	 *            the region whose referred target is requested
	 * @return the target region of <code>referenceRegion</code> or <code>null</code> if it has no value
	 */
	public static Region getReferenceTarget(AbstractSimulationState simulationState, Region referenceRegion) {
		Value referenceValue = simulationState.getValue(referenceRegion);
		if (referenceValue == null) {
			return null;
		}

		return simulationState.getReferenceTarget(referenceValue);
	}

	/**
	 * Returns the root reference target of passed reference. First reference is gained from the passed
	 * <code>referenceRegion</code>. Then it traverses further until meets region not being the reference. In fact, it
	 * just recursively calls {@link #getReferenceTarget} until its result is <code>null</code>.
	 * 
	 * @param simulationState
	 *            the current simulation state
	 * @param referenceRegion
	 *            the region whose root referred target is requested
	 * @return the last region reached in the chain of references, <code>referenceRegion</code> itself if it refers
	 *         to nothing
	 */
	public static Region getRootReferenceTarget(AbstractSimulationState simulationState, Region referenceRegion) {
		Region referenceTarget = getReferenceTarget(simulationState, referenceRegion);
		// Follows references until one has no target; this does not stop if the references form a
		// cycle.
		return referenceTarget == null ? referenceRegion : getRootReferenceTarget(simulationState, referenceTarget);
	}

	/**
	 * Returns <code>true</code> if the value of passed region may represent <code>null</code>.
	 * 
	 * @param simulationState
	 *            the current simulation state
	 * @param region
	 *            the considered region
	 * @return <code>true</code> if <code>region</code> is nullable, otherwise <code>false</code>
	 */
	public static boolean isNullValue(AbstractSimulationState simulationState, Region region) {
		Value value = simulationState.getValue(region);
		return value != null && value.mayRepresentNull();
	}

	/**
	 * Returns the type of the target of the reference stored in the passed region.
	 * 
	 * @param simulationState
	 *            the current simulation state
	 * @param targetObjectRegion
	 *            the region from which the type is requested
	 * @return the type of the reference target or <code>null</code> if no such reference value exists
	 */
	public static RefineableGeneralType getReferenceTargetType(SimulationState simulationState,
	        Region targetObjectRegion) {
		Value referenceValue = simulationState.getValue(targetObjectRegion);
		if (referenceValue == null) {
			return null;
		}

		return simulationState.getReferenceTargetType(referenceValue);
	}

	/**
	 * Returns <code>true</code> if passed region is of array or reference or pointer type or else in other words any
	 * kind of type passed by reference.
	 * 
	 * @param region
	 *            the considered region
	 * @return <code>true</code> if <code>region</code> is of array or reference or pointer type, otherwise
	 *         <code>false</code>
	 */
	public static boolean isOfArrayReferenceOrPointerType(Region region) {
		// Any scalar of non-primitive type counts as a reference; compound regions always give
		// false.
		return region instanceof ScalarRegion && !((ScalarRegion) region).getType().isPrimitive();
	}

	/**
	 * Returns all regions which refer given <code>target</code> region. If no reference to the target exists, returns
	 * an empty collection.
	 * 
	 * @param simulationState
	 *            the current simulation state
	 * @param target
	 *            the target region
	 * @return all regions referring <code>target</code> region
	 */
	public static Collection<Region> getReferringRegions(AbstractSimulationState simulationState, Region target) {
		Value reference = simulationState.getReference(target);
		if (reference == null) {
			return Collections.emptySet();
		}

		return simulationState.getReferringRegions(reference);
	}

	/**
	 * Returns true, if there is any connection between passed regions.
	 * <p>
	 * The <code>isConnectionFromFirstToSecondRegion</code> method used for that purpose is called in both directions.
	 * 
	 * @param r1
	 *            the first region
	 * @param r2
	 *            the second region
	 * @param simulationState
	 *            the current simulation state
	 * @return true, if there is any connection between <code>r1</code> and <code>r2</code> region
	 */
	public static boolean isAnyConectionBetweenRegions(Region r1, Region r2, SimulationState simulationState) {
		// Each direction starts with a fresh visited list so the first search does not block the
		// second.
		return isConnectionFromFirstToSecondRegion(r1, r2, simulationState, new ArrayList<Region>())
		        || isConnectionFromFirstToSecondRegion(r2, r1, simulationState, new ArrayList<Region>());
	}

	/**
	 * Returns true, if there is any connection (direct or indirect) from first region to second region. The regions
	 * are connected if they are equal, if <code>first</code> is a sub-region of compound <code>second</code>, or if
	 * this holds for <code>first</code> and any region reached by following the references from <code>second</code>.
	 * This method is executed recursively until the {@link #getReferenceTarget} doesn't return any further link.
	 * 
	 * @param first
	 *            the first region
	 * @param second
	 *            the second region
	 * @param simulationState
	 *            the current simulation state
	 * @param visitedRegions
	 *            the list of already visited regions to protect the cycle
	 * @return true, if there is any connection from <code>first</code> region to <code>second</code> region
	 */
	private static boolean isConnectionFromFirstToSecondRegion(Region first, Region second,
	        SimulationState simulationState, ArrayList<Region> visitedRegions) {
		if (first == null || second == null) {
			return false;
		}

		// Reaching second again means a reference cycle. The list is cleared before returning
		// false, and the list belongs to the caller.
		if (visitedRegions.contains(second)) {
			// protection against cycles
			visitedRegions.clear();
			return false;
		}

		visitedRegions.add(second);

		if (first.equals(second)) {
			return true;
		}

		// Only direct sub-regions are checked; deeper nesting is reached only through reference
		// targets.
		if (second instanceof CompoundRegion) {
			for (Region subRegion : ((CompoundRegion<?>) second).getSubRegions()) {
				if (subRegion.equals(first)) {
					return true;
				}
			}
		}

		Region referenceTarget = getReferenceTarget(simulationState, second);
		// A null target ends the recursion through the null check at the top.
		return isConnectionFromFirstToSecondRegion(first, referenceTarget, simulationState, visitedRegions);
	}

	/**
	 * Returns the difference between <code>value1</code> and <code>value2</code>, if sum or difference relation between
	 * them is known in the simulation state of passed context. If sum or difference isn't available or cannot be found,
	 * then this method returns <code>null</code>.
	 * <p>
	 * The relation is only read from the facts of the simulation state; the values themselves are not compared.
	 * 
	 * @param context
	 *            the simulation context whose simulation state is checked for facts
	 * @param value1
	 *            the first value
	 * @param value2
	 *            the second value
	 * @return the sum or difference between <code>value1</code> and <code>value2</code> or <code>null</code> if no
	 *         numeric relation between them exists
	 */
	public static NumericConstant getDifferenceBetweenValues(ISimulationContext context, Value value1, Value value2) {
		// Equal values give zero even when they are not unknown values.
		if (value1.equals(value2)) {
			return UConstant.getZero(context.getLanguageDialect());
		} else if (!(value2 instanceof UnknownValue) || !(value1 instanceof UnknownValue)) {
			return null;
		}
		AbstractSimulationState simulationState = context.getSimulationState();
		// The list is copied so that retainAll does not change the state's own fact collection.
		Collection<IFact> valueFacts = new ArrayList<>(simulationState.getFacts((UnknownValue) value2));
		Collection<IFact> indexFacts = simulationState.getFacts((UnknownValue) value1);
		// Only facts that mention both values can relate them directly; unlike the numeric
		// utility, no chain of facts is followed.
		valueFacts.retainAll(indexFacts);
		for (IFact commonFact : valueFacts) {
			if (!(commonFact instanceof BinaryExpressionFact)) {
				continue;
			}

			BinaryExpressionFact binaryCommonFact = (BinaryExpressionFact) commonFact;
			if (UOperator.isAnyOf(binaryCommonFact.getOperator(), UOperator.PLUS_MINUS)) {
				Value secondOperand = binaryCommonFact.getExpression().getSecondOperand();
				// Only a constant right operand gives a fixed difference; the sign flips when
				// value1 is not the left-hand side.
				if (secondOperand instanceof NumericConstant) {
					NumericConstant difference = (NumericConstant) secondOperand;
					if (UOperator.MINUS.equals(binaryCommonFact.getOperator())) {
						difference = (NumericConstant) difference.negate();
					}
					// For MINUS facts the constant is negated first; the sign of the result then
					// depends on which value is the left-hand side.
					return binaryCommonFact.getLeftHandSide().equals(value1) ? difference
					        : (NumericConstant) difference.negate();
				}
			}
		}

		return null;
	}

	private static Region getArrayElementRegion(AbstractSimulationState simulationState,
	        ISimpleLValueTable simpleLValueTable, ArrayElementAccess lvalue) {
		// Handle situation when dereferenced pointer is used as array
		Value arrayIndex = getValue(simulationState, (ISimpleExpression) lvalue.getIndex());
		if (arrayIndex == null) {
			return null;
		}

		Region pointerRegion = getRegion(simulationState, simpleLValueTable, lvalue.getArray());
		if (pointerRegion == null) {
			return null;
		}

		Region referenceTarget = getReferenceTarget(simulationState, pointerRegion);
		if (referenceTarget instanceof ArrayRegion) {
			return ((ArrayRegion) referenceTarget).getElementRegion(arrayIndex);
		} else if (UConstant.isZero(arrayIndex)) {
			return referenceTarget;
		}

		return null;
	}

	private static Region getFieldRegion(AbstractSimulationState simulationState,
	        ISimpleLValueTable simpleLValueTable, FieldAccess fieldAccess) {
		ILValue parent = fieldAccess.getParent();
		Region parentRegion = getRegion(simulationState, simpleLValueTable, parent);
		if (parentRegion == null) {
			return null;
		}

		StructureRegion parentStructureRegion;
		// The parent is either the structure itself or a reference to one, such as a field reached
		// through a pointer.
		if (parentRegion instanceof StructureRegion) {
			parentStructureRegion = (StructureRegion) parentRegion;
		} else {
			Region referencedRegion = getReferenceTarget(simulationState, parentRegion);
			if (!(referencedRegion instanceof StructureRegion)) {
				return null;
			}

			parentStructureRegion = (StructureRegion) referencedRegion;
		}

		return parentStructureRegion.getFieldRegion(fieldAccess.getField());
	}

	private static Region getPointerDerefRegion(AbstractSimulationState simulationState,
	        ISimpleLValueTable simpleLValueTable, PointerDeref pointerDeref) {
		Region pointerRegion = getRegion(simulationState, simpleLValueTable, pointerDeref.getPointer());
		if (pointerRegion == null) {
			return null;
		}

		return getReferenceTarget(simulationState, pointerRegion, pointerDeref);
	}

	private static Region getReferenceTarget(AbstractSimulationState simulationState, Region referenceRegion,
	        PointerDeref pointerDeref) {
		Value referenceValue = simulationState.getValue(referenceRegion);
		if (referenceValue == null) {
			return null;
		}

		Region region = simulationState.getReferenceTarget(referenceValue);
		if (region == null) {
			// Returns null here: the reference value has no target region.
			return region;
		}

		// Dereferencing a pointer to an array yields element zero, matching the zero-index case
		// for array element access.
		if (region instanceof ArrayRegion) {
			ArrayRegion currentArrayRegion = (ArrayRegion) region;

			return getArrayElementRegion(currentArrayRegion,
			        UConstant.getZero(pointerDeref.getType().getLanguageDialect()));
		}
		return region;
	}

	private static Region getArrayElementRegion(ArrayRegion arrayRegion, Value arrayIndex) {
		Region elementRegion = arrayRegion.getElementRegion(arrayIndex);
		if (elementRegion == null) {
			return null;
		}

		return elementRegion;
	}

	/**
	 * Returns the name of region from view-point of current rule state. The name is created by taking into account
	 * various information from current path, simulation state etc.
	 * 
	 * @param region
	 *            the region whose name is requested
	 * @param ruleState
	 *            the current {@link SimulationBasedRuleEnforcer.RuleState state}
	 * @return the name of <code>region</code>
	 */
	public static String getRegionName(Region region, SimulationBasedRuleEnforcer.RuleState ruleState) {
		FlowPath path = ruleState.getPath();
		ReferenceCollector refCollector = new ReferenceCollector(ruleState.getSimulationState());
		// The path's last element decides whether the dumper is wrapped for a method call.
		ReferenceDumper refDumper = createTmpReferenceDumper(path);

		RegionReferencesDumper dumper = new RegionReferencesDumper(refCollector, refDumper);
		return dumper.dump(region);
	}

	/**
	 * Creates the {@link ReferenceDumper} for the passed path, wrapping it for the method call when the path ends with
	 * one.
	 * 
	 * @param path
	 *            the flow path
	 * @return the {@link ReferenceDumper} for <code>path</code>
	 */
	private static ReferenceDumper createTmpReferenceDumper(FlowPath path) {
		IPathElement lastElement = path.getLastPathElement();
		ReferenceDumper refDumper = AbstractPresentationProvider.createReferenceDumper(path);
		if (lastElement instanceof MethodCallPathElement) {
			return new SimulationPresentationProvider.MethodCallReferenceDumper(refDumper,
			        (MethodCallPathElement) lastElement);
		} else {
			return refDumper;
		}
	}
}
