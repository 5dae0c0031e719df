/*
 * Resolves lvalues to memory regions in the current path's simulation state and reads or creates
 * the values stored there, on behalf of the symbolic simulator. Regions, reference targets and
 * unknown values are created lazily on first access, so even a read can change the state.
 * getRegion dispatches on the lvalue kind. Field accesses, pointer dereferences and array element
 * accesses recurse through their parent lvalue. A simple lvalue is looked up in the state's table
 * and, when first seen, gets a new region seeded from the globals and finals maps. Other helpers
 * apply type information and facts, narrow array element reads from inequality bounds, and pass
 * fact updates to the inequalities graph.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ValueProviderAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.util.BoxedTypesUtil;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelField;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class USimulationState
{
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private USimulationState() {}

	/**
	 * Gets a value of the simple expression represented by given lvalue stored
	 * in given simulation state of symbolic simulation.
	 *
	 * @param context
	 *            analysis context
	 * @param simpleExpression
	 *            the simple expression representing a lvalue or a constant
	 * @return value stored at the lvalue's address in given simulation state
	 * @throws SymbolicSimulationException
	 */
	public static Value getValue(ISimulationContext context, ISimpleExpression simpleExpression)
	{
		// This branch must come before the ILValue branch so that element reads get the
		// bound-based narrowing. The plain element value is then read through the ILValue overload
		// inside getArrayElementAccess.
		if (simpleExpression instanceof ArrayElementAccess)
		{
			return getArrayElementAccess(context, (ArrayElementAccess)simpleExpression);
		}

		if (simpleExpression instanceof ILValue)
		{
			return getValue(context, (ILValue)simpleExpression);
		}
		else if (simpleExpression instanceof UnknownTypedValue)
		{
			// Each evaluation makes a new unknown value carrying the type's facts, so two
			// evaluations of the same expression are never the same value.
			return createValueWithType(context, ((UnknownTypedValue)simpleExpression).getType());
		}
		else if (simpleExpression instanceof ArrayLengthAccess)
		{
			return getArrayLength(context, (ArrayLengthAccess)simpleExpression);
		}
		else if (simpleExpression instanceof PrimitiveConstant) {
			PrimitiveConstant constant = (PrimitiveConstant)simpleExpression;
			// A primitive constant is re-cast to its own type, the same step getCastedValue
			// performs, rather than returned exactly as written.
			return constant.cast(constant.getType());
		}
		else
		{
			// Any other expression must already be a Value; anything else fails here with a
			// ClassCastException.
			return (Value)simpleExpression;
		}
	}

	/**
	 * Reads an element and, when the index is an unknown value with known bounds [lo, hi] inside
	 * an array of constant length, gathers every element in that range. It draws on stored
	 * subregions, the initializer provider and the default value. If all of them are numeric
	 * constants, their minimum and maximum constrain the result. Example: a = {3, 5, 4} with index
	 * bounds 1..2 gives 4 <= result <= 5. Any non-numeric element or uncovered index leaves the
	 * result unconstrained.
	 */
	private static Value getArrayElementAccess(ISimulationContext context, ArrayElementAccess arrayElementAccess)
	{
		Value result = getValue(context, arrayElementAccess);
		ITyped index = arrayElementAccess.getIndex();
		if (!(index instanceof ILValue)) return result;
		// The index value is read straight from the state, so an index with no stored value yields
		// null, fails the check below and returns early.
		Value indexValue = context.getSimulationState().getValue(getRegion(context, (ILValue)index));
		if (!(indexValue instanceof UnknownValue)) return result;
		// Each bound is null when the inequalities graph has no bound on that side.
		BigInteger lowerIndexBound = context.getSimulationState().getInequalitiesGraph().getHighestLowerBound((UnknownValue)indexValue);
		BigInteger upperIndexBound = context.getSimulationState().getInequalitiesGraph().getLowestUpperBound((UnknownValue)indexValue);
		ArrayRegion arrayRegion = getArrayReferenceTarget(context, arrayElementAccess.getArray());
		Value length = arrayRegion.getLength();
		// The index range must end before the constant length. With length 4, an upper bound of 3
		// proceeds, while 4 returns the plain value.
		if (lowerIndexBound == null || upperIndexBound == null ||
			!(length instanceof IntegerConstant) ||
			upperIndexBound.intValue() >= ((IntegerConstant)length).getValue().intValue())
		{
			return result;
		}
		// The provider takes part only when it is an array initializer; for any other provider it
		// stays null.
		ArrayInitValueProvider arrayProvider = (ArrayInitValueProvider)(arrayRegion.getValueProvider() instanceof ArrayInitValueProvider ? arrayRegion.getValueProvider() : null);
		NumericConstant lowerTabBound = null;
		NumericConstant upperTabBound = null;
		int lowerBoundIndexInt = lowerIndexBound.intValue();
		int upperBoundIndexInt = upperIndexBound.intValue();
		// Subregions are visited first, so for an index present both there and in the initializer,
		// the subregion's value is used and the initializer entry is skipped.
		Set<Integer> traversedIndexes = new HashSet<>();
		for (Value subRegionKey : arrayRegion.getSubRegionKeys())
		{
			// Only constant-keyed subregions can be matched against the numeric index range.
			if (!(subRegionKey instanceof IntegerConstant)) continue;
			int currentIndex = ((IntegerConstant)subRegionKey).getValue().intValue();
			if (currentIndex < lowerBoundIndexInt || currentIndex > upperBoundIndexInt) continue;
			Value element = getRegionValue(context, arrayRegion.getSubRegion(subRegionKey));
			// A single non-numeric element in range means no numeric bound exists, so narrowing is
			// abandoned.
			if (!(element instanceof NumericConstant)) return result;
			traversedIndexes.add(currentIndex);
			// The first element found seeds both the minimum and the maximum.
			if (lowerTabBound == null)
			{
				lowerTabBound = (NumericConstant)element;
				upperTabBound = lowerTabBound;
			}
			else
			{
				lowerTabBound = UConstant.isLess((NumericConstant)element, lowerTabBound) ? (NumericConstant)element : lowerTabBound;
				upperTabBound = UConstant.isGreater((NumericConstant)element, upperTabBound) ? (NumericConstant)element : upperTabBound;
			}
		}
		if (arrayProvider != null)
		{
			// Initializer entries outside the range, or already covered by a subregion, are
			// ignored.
			for (Map.Entry<Integer, ISimpleExpression> entry : arrayProvider.getSetValues().entrySet())
			{
				int currentIndex = entry.getKey().intValue();
				if (currentIndex < lowerBoundIndexInt || currentIndex > upperBoundIndexInt) continue;
				if (traversedIndexes.contains(currentIndex)) continue;
				ISimpleExpression element = entry.getValue();
				if (!(element instanceof NumericConstant)) return result;
				traversedIndexes.add(currentIndex);
				if (lowerTabBound == null)
				{
					lowerTabBound = (NumericConstant)element;
					upperTabBound = lowerTabBound;
				}
				else
				{
					lowerTabBound = UConstant.isLess((NumericConstant)element, lowerTabBound) ? (NumericConstant)element : lowerTabBound;
					upperTabBound = UConstant.isGreater((NumericConstant)element, upperTabBound) ? (NumericConstant)element : upperTabBound;
				}
			}
			// Some indices in range are still uncovered. For example, range 1..3 needs three
			// indices but only two were found. The rest can only take the provider's default
			// value.
			if (traversedIndexes.size() < upperBoundIndexInt - lowerBoundIndexInt + 1)
			{
				// An unknown default gives no constant to fold in, so narrowing stops.
				if (arrayProvider.isDefaultUnknownValue()) return result;
				// Any in-range index the provider reports as set, but that neither loop covered,
				// stops the narrowing.
				for (Integer currentIndex : arrayProvider.getSetIndexes())
				{
					if (currentIndex.intValue() < lowerBoundIndexInt || currentIndex.intValue() > upperBoundIndexInt) continue;
					if (traversedIndexes.contains(currentIndex)) continue;
					return result;
				}
				// Every remaining index holds the same default value of the element type (with
				// typedefs and qualifiers stripped), so folding it in once is enough.
				ISimpleExpression element = DefaultValueProvider.INSTANCE.getValue(UModelGeneralType.stripTypedefsVolatileConstAndAtomic(arrayElementAccess.getType()));
				if (!(element instanceof NumericConstant)) return result;
				if (lowerTabBound == null)
				{
					lowerTabBound = (NumericConstant)element;
					upperTabBound = lowerTabBound;
				}
				else
				{
					lowerTabBound = UConstant.isLess((NumericConstant)element, lowerTabBound) ? (NumericConstant)element : lowerTabBound;
					upperTabBound = UConstant.isGreater((NumericConstant)element, upperTabBound) ? (NumericConstant)element : upperTabBound;
				}
			}
		}
		else if (traversedIndexes.size() < upperBoundIndexInt - lowerBoundIndexInt + 1) return result;
		// Still null when the range holds no index at all, for example a lower bound of 3 above an
		// upper bound of 2.
		if (lowerTabBound == null) return result;
		// All candidate elements are equal, so the element has exactly that value. An unknown
		// result is replaced by it, and a known result is left as it is.
		if (lowerTabBound.equals(upperTabBound))
		{
			if (result instanceof UnknownValue)
			{
				// An integral constant is rebuilt with its full value. For example, 7 is stored as
				// IntegerConstant(7) of the element type. Other constants are used as they are.
				Number tabNumber = lowerTabBound.getNumber();
				Value newValue = tabNumber instanceof BigInteger ? (Value)IntegerConstant.get(arrayElementAccess.getType(), (BigInteger)tabNumber) : (Value)lowerTabBound;
				// The substitution is applied through Modifications, so the unknown value is
				// replaced by the constant in the state and later reads see the constant.
				Modifications.apply(context, new ValueChange((UnknownValue)result, newValue));
				return newValue;
			}
		}
		else
		{
			// Differing candidates give two facts. Elements 4 and 5 yield result >= 4 and result
			// <= 5.
			context.getSimulationState().assertInequality(context, result, lowerTabBound, InequalityOperator.GREATER_THAN_OR_EQUAL);
			context.getSimulationState().assertInequality(context, result, upperTabBound, InequalityOperator.LESS_THAN_OR_EQUAL);
		}
		return result;
	}

	/**
	 * A non-array lvalue yields a new untyped unknown. Otherwise the length stored in the array
	 * region behind the reference is returned; it may be a constant or symbolic.
	 */
	private static Value getArrayLength(ISimulationContext context, ArrayLengthAccess arrayLengthAccess)
	{
		SimulationState simulationState = context.getSimulationState();
		ILValue array = arrayLengthAccess.getArray();
		IModelGeneralType arrayType = array.getType();
		if (!arrayType.isArray()) return simulationState.createUnknownValue();
		ScalarRegion arrayReferenceRegion = (ScalarRegion)getRegion(context, array);
		ArrayRegion arrayRegion = simulationState.getArrayReferenceTarget(context, arrayType.getComponentType(), arrayType,
				arrayReferenceRegion);
		return arrayRegion.getLength();
	}

	/**
	 * Gets a value of the expression represented by given lvalue stored in
	 * given local environment and the memory manager.
	 *
	 * @param context
	 *            analysis context
	 * @param abstractVariable
	 *            the expression representing a lvalue or a constant
	 * @return value stored at the lvalue's address in given memory and environment
	 * @throws SymbolicSimulationException
	 */
	public static Value getValue(ISimulationContext context, ILValue abstractVariable)
	{
		// Both steps can change the state: resolving may create the region, and reading fills an
		// empty region with an unknown value.
		return getRegionValue(context, getRegion(context, abstractVariable));
	}

	/**
	 * Returns a value of the given region.
	 * If the value is not set yet, the method assigns the new unknown value to the region.
	 *
	 * @param context analysis context
	 * @param region the given region
	 * @return a value of the given region
	 */
	public static Value getRegionValue(ISimulationContext context, Region region)
	{
		SimulationState simulationState = context.getSimulationState();
		Value value = simulationState.getValue(region);
		if(value != null) return value;
		UnknownValue unknownValue;
		// Scalar regions get a typed unknown value, so for example an unsigned scalar also gains a
		// non-negativity fact. Compound regions get an untyped one.
		if(region instanceof ScalarRegion)
		{
			unknownValue = createValueWithType(context, ((ScalarRegion)region).getType());
		}
		else
		{
			unknownValue = simulationState.createUnknownValue();
		}
		// Storing the new value makes repeated reads return the same unknown value, so the facts
		// attached to it stay connected to the region.
		simulationState.setValue(region, unknownValue);
		return unknownValue;
	}

	/**
	 * Returns a simulator rather than a value. An lvalue becomes a copy from its region, performed
	 * when the simulator runs. Array lengths and unknown typed values become assignments of a
	 * value computed now.
	 */
	public static IAssignmentSimulator processRhsSimpleExpression(ISimulationContext context,
			ISimpleExpression simpleExpression)
	{
		if (simpleExpression instanceof ILValue)
		{
			return new ValueCopyingSimulator(getRegion(context, (ILValue)simpleExpression));
		}
		else if (simpleExpression instanceof ArrayLengthAccess)
		{
			return new NewValueAssignmentSimulator(getArrayLength(context, (ArrayLengthAccess)simpleExpression));
		}
		else if (simpleExpression instanceof UnknownTypedValue)
		{
			UnknownValue value = createValueWithType(context, ((UnknownTypedValue)simpleExpression).getType());
			return new NewValueAssignmentSimulator(value);
		}
		else
		{
			// Remaining expressions are assumed to be Values and are tagged as compile-time values
			// in the assignment info.
			return new NewValueAssignmentSimulator((Value)simpleExpression, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.COMPILE_TIME_VALUE));
		}
	}

	/**
	 * ATTENTION!<br>
	 * The method creates new region and therefore may modify the simulation state
	 * (e.g. by setting field regions).
	 * The listener is not notified about those changes by this method and shall be notified
	 * by the caller.
	 *
	 * @return region for {@code lvalue}
	 */
	public static Region getRegionNoListening(ISimulationContext context, ILValue lvalue)
	{
		// Wrapping the context drops listener notifications for regions created during resolution.
		return getRegion(new EmptyListenerSimulationContext(context), lvalue);
	}

	/**
	 * ATTENTION!<br>
	 * The method creates new region and therefore may modify the simulation state
	 * (e.g. by setting field regions).
	 *
	 * @return region for {@code lvalue}
	 */
	public static Region getRegion(ISimulationContext context, ILValue lvalue)
	{
		return getRegion(context, context.getSimulationState(), lvalue);
	}

	/**
	 * Returns null only when resolution throws SymbolicSimulationException. Because the
	 * no-listening variant is used, the caller must report any state changes.
	 */
	public static Region getRegionIfCan(ISimulationContext context, ILValue lvalue)
	{
		try
		{
			return getRegionNoListening(context, lvalue);
		}
		catch (SymbolicSimulationException e)
		{
			return null;
		}
	}

	/**
	 * Seeds a region from the finals map. A known final value is stored, and a known final type
	 * refines the target structure's type. It runs when a simple lvalue's region is first created
	 * and on every field access.
	 */
	private static void applyChangesFromFinalsMap(ISimulationContext context, ILValue variable, Region region)
	{
		PathSimulationState simulationState = context.getSimulationState();
		Value value = simulationState.getEnvironment().getFinalsMap().getFinalValue(variable);
		if (value != null)
		{
			IModelGeneralType variableType = variable.getType();
			// A constant held by a boxed type is modelled as a boxed object. Its structure holds
			// the constant in a synthetic field, and the variable's region holds a reference to
			// that structure.
			if (Boolean.TRUE.equals(BoxedTypesUtil.isBoxed(variableType)) && value instanceof Constant)
			{
				StructureRegion structureRegion = createStructureRegion(simulationState, variableType, true);
				Value reference = simulationState.createReference(structureRegion);
				// The reference goes into the region the variable currently maps to, passing the
				// context so the assignment is reported, while the field value below is set
				// without it.
				Region targetRegion = USimulationStateReading.getRegion(simulationState, variable);
				simulationState.setValue(targetRegion, reference, context);
				IModelGeneralType unboxedType = BoxedTypesUtil.convertBoxedToUnboxedType(variableType);
				// A final Integer holding 5, for example, yields a structure whose "_value" field
				// region, of the unboxed type, holds 5.
				ModelField modelField = new ModelField(variableType.getSimpleType(), unboxedType, "_value");
				Region fieldRegion = createRegionOnStack(simulationState, unboxedType);
				simulationState.setFieldRegion(structureRegion, modelField, fieldRegion);
				simulationState.setValue(fieldRegion, value);
			}
			else
			{
				simulationState.setValue(region, value);
			}
		}
		IModelType type = simulationState.getEnvironment().getFinalsMap().getFinalType(variable);
		if (type != null)
		{
			StructureRegion structureRegion = null;
			if (region instanceof StructureRegion)
			{
				structureRegion = (StructureRegion)region;
			}
			else if (region instanceof ScalarRegion)
			{
				ScalarRegion scalarFieldRegion = (ScalarRegion) region;
				// A null reference has no target to refine, so only a non-null simple-typed
				// reference gets its target created here.
				if (scalarFieldRegion.getType().isSimple() && !(getRegionValue(context, scalarFieldRegion) instanceof NullReference))
				{
					Value reference = initializeReference(context, scalarFieldRegion, true);
					structureRegion = (StructureRegion) simulationState.getReferenceTarget(reference);
				}
			}
			if (structureRegion != null)
			{
				RefineableType regionType = structureRegion.getGeneralType().getSimpleType();
				if (regionType != null)
					regionType.setImplements(type);
			}
			// Only fields that the finals map marks as created only in a constructor have the
			// region's value registered.
			if (!simulationState.getEnvironment().getFinalsMap().isFieldFinalCreatedOnlyWithConstructor(variable)) return;
			simulationState.addValueCreatedOnlyWithConstructor(USimulationStateReading.getRegionValue(context.getSimulationState(), region));
		}
	}

	/**
	 * Composite lvalues recurse through their parent down to a simple lvalue. A simple lvalue is
	 * looked up in the state's table and gets a new region the first time it is seen.
	 */
	private static Region getRegion(ISimulationContext context, PathSimulationState simulationState, ILValue lvalue)
	{
		if(lvalue instanceof VariableWrapper)
		{
			// A wrapper resolves to the region of the variable it wraps.
			return getRegion(context, ((VariableWrapper)lvalue).getOriginalVariable());
		}
		else if(lvalue instanceof FieldAccess)
		{
			return getFieldRegion(context, simulationState, (FieldAccess)lvalue);
		}
		else if(lvalue instanceof PointerDeref)
		{
			return getPointerDerefRegion(context, simulationState, (PointerDeref)lvalue);
		}
		else if (lvalue instanceof ArrayElementAccess)
		{
			return getArrayElementRegion(context, simulationState, (ArrayElementAccess)lvalue);
		}

		IModifiableSimpleLValueTable simpleLValueTable = simulationState.getModifiableSimpleLValueTable();
		ISimpleLValue simpleLValue = (ISimpleLValue)lvalue;
		Region region = simpleLValueTable.getRegion(simpleLValue);
		// The region is registered before it is initialized, so lookups made during
		// initialization, such as the finals-map step, find this region.
		if (region == null)
		{
			IModelGeneralType type = lvalue.getType();
			region = createRegionOnStack(simulationState, type);
			simpleLValueTable.setRegion(simpleLValue, region);
			if (simpleLValue instanceof GlobalVariable && region instanceof ScalarRegion)
			{
				// A global of non-reference array type gets its array target created at once.
				if (type.isArray() && !type.isReference())
				{
					initializeReference(context, (ScalarRegion)region, false);
				}
				// A global with a plain Value initializer stores it directly, and an array
				// initializer is replayed by an assignment simulator. Any other initializer leaves
				// the region empty, so its first read produces an unknown value.
				IExpression expr = simulationState.getEnvironment().getGlobalsMap().getGlobalValue((GlobalVariable)simpleLValue);
				if (expr instanceof Value)
					simulationState.setValue(region, (Value)expr);
				else if(expr instanceof ArrayInitValueProvider){
					new ValueProviderAssignmentSimulator((ArrayInitValueProvider)expr).simulate(context, region);
				}
			}
			applyChangesFromFinalsMap(context, simpleLValue, region);
		}
		return region;
	}

	public static Region createRegion(AbstractSimulationState simulationState, IModelGeneralType type, boolean isDefined)
	{
		// A structure region is used only for a simple type that is known, that is, not a
		// reference, pointer or by-ref type. Every other type gets a scalar region, with isDefined
		// given by the caller.
		return createRegion(simulationState, type, !type.isSimple() || !isTypeKnown(type), isDefined);
	}

	public static Region createRegion(AbstractSimulationState simulationState, IModelGeneralType type)
	{
		// Here isDefined comes from the type itself. A pointer type gives an undefined scalar
		// region, while a by-value structure type gives a defined structure region.
		boolean isDefined = isTypeKnown(type);
		return createRegion(simulationState, type, !isDefined || !type.isSimple(), isDefined);
	}

	public static Region createRegionOnStack(AbstractSimulationState simulationState, IModelGeneralType type)
	{
		// Regions on the stack hold exactly their declared type, so they are created as defined.
		return createRegion(simulationState, type, true);
	}

	public static StructureRegion createStructureRegion(AbstractSimulationState simulationState, IModelGeneralType type, boolean isDefined)
	{
		IModelType simpleType = type.getSimpleType();
		return simulationState.createStructureRegion(type, simpleType, isDefined);
	}

	/**
	 * Each dimension is evaluated to a constant or unknown value, giving one length per dimension.
	 * For example, dimensions (n, 3) give lengths [value of n, 3].
	 */
	public static ArrayRegion createArrayRegion(IModelGeneralType type, ISimpleExpression[] dimensions, ISimulationContext context)
	{
		Value [] lengths = new Value[dimensions.length];
		for (int i = 0; i < dimensions.length; ++i)
		{
			lengths[i] = getValue(context, dimensions[i]);
		}
		return context.getSimulationState().createArrayRegion(context, type, true, lengths);
	}

	/**
	 * The parent is resolved first. A by-value structure parent is used directly. A reference
	 * parent is dereferenced, and its target is created lazily if needed.
	 */
	private static Region getFieldRegion(ISimulationContext context, PathSimulationState simulationState, FieldAccess fieldAccess)
	{
		ILValue parent = fieldAccess.getParent();
		Region parentRegion = getRegion(context, simulationState, parent);
		StructureRegion parentStructureRegion;
		if (parentRegion instanceof StructureRegion)
		{
			parentStructureRegion = (StructureRegion)parentRegion;
		}
		else
		{
			Value reference = initializeReference(context, (ScalarRegion)parentRegion, true);
			// A constant reference of simple type never receives a target (see the private
			// initializeReference). So the parent gets a new unknown value and initialization is
			// repeated, leaving a structure for the field to live in.
			if (reference instanceof Constant)
			{
				simulationState.setValue(parentRegion, simulationState.createUnknownValue());
				reference = initializeReference(context, (ScalarRegion)parentRegion, true);
			}
			Region referencedRegion = simulationState.getReferenceTarget(reference);
			// A field can only belong to a structure region; an array or scalar target is a type
			// conflict.
			if (referencedRegion instanceof ArrayRegion)
			{
				throw new TypeConflictException("Array type cannot be structure type.");
			}
			if (referencedRegion instanceof ScalarRegion)
			{
				throw new TypeConflictException("Scalar type cannot be structure type." );
			}
			parentStructureRegion = (StructureRegion)referencedRegion;
			RefineableType parentRegionType = parentStructureRegion.getGeneralType().getSimpleType();
			IModelType fieldDeclaringType = fieldAccess.getField().getDeclaringType();
			// Accessing the field tells us the target's runtime type implements the field's
			// declaring type, whenever the target's refineable type allows that.
			if (parentRegionType.canBeAssignedTo(fieldDeclaringType))
			{
				parentRegionType.setImplements(fieldDeclaringType);
			}
		}
		IModelField field = fieldAccess.getField();
		RefineableType parentRegionType = parentStructureRegion.getGeneralType().getSimpleType();
		// If the structure's type cannot hold the field directly, the field may be reached through
		// a chain of nested fields. A path is searched for from the structure's type.
		if (!parentRegionType.isAssignableTo(field.getDeclaringType()).isAssignableTo())
		{
			IModelField[] fieldsPath = UModelField.findPathToField(field, getStructureType(parentStructureRegion));

			if (fieldsPath == null)
			{
				// No path exists, so an invalid cast is reported and a new region is bound to the
				// field in the parent, letting simulation continue.
				context.getListener().errorInvalidCast();

				Region region = createRegion(simulationState, field.getGeneralType());
				simulationState.setFieldRegion(parentStructureRegion, field, region);
				return region;
			}

			// The path is walked from its last entry to its first; each step moves into that
			// field's subregion, which must be a structure.
			for (int i = fieldsPath.length - 1; i >= 0; i--)
			{
				parentStructureRegion = (StructureRegion)simulationState.getFieldRegion(parentStructureRegion, fieldsPath[i]);
			}
		}
		Region fieldRegion = simulationState.getFieldRegion(parentStructureRegion, field);
		// Unlike simple lvalues, field regions have the finals map applied on every access, not
		// only when first created.
		applyChangesFromFinalsMap(context, fieldAccess, fieldRegion);
		return fieldRegion;
	}

	/**
	 * Returns an existing array target, or creates one from the reference's type. A by-ref type is
	 * unwrapped first. A reference to a primitive uses that primitive's pointer type as the array
	 * type. Returns null when no array element type can be derived.
	 */
	public static ArrayRegion getArrayReferenceTarget(ISimulationContext context, ScalarRegion reference)
	{
		SimulationState simulationState = context.getSimulationState();

		Region target = USimulationStateReading.getReferenceTarget(simulationState, reference);
		if (target instanceof ArrayRegion)
		{
			return (ArrayRegion) target;
		}

		IModelGeneralType type = reference.getType();
		if(type.isByRef())
		{
			type = type.getElementType();
		}

		IModelGeneralType componentType = null;
		IModelGeneralType arrayType = null;
		if (type.isPrimitive())
		{
			componentType = type;
			arrayType = type.getPointerType();
			if (arrayType != null)
			{
				return simulationState.getArrayReferenceTarget(context, componentType, arrayType, reference);
			}
		}

		// A primitive with no pointer type falls back to the reference's declared type when
		// deriving the element type.
		if (arrayType == null && type.isPrimitive())
		{
			type = reference.getType();
		}

		componentType = UModelGeneralType.getArrayElementType(type);
		if (componentType == null)
		{
			return null;
		}
		// The target may itself be a reference whose own target is the array, as with one extra
		// level of indirection; that array is then returned.
		Region refTargetOfTarget = USimulationStateReading.getReferenceTarget(simulationState, target);
		if(refTargetOfTarget instanceof ArrayRegion)
		{
			return (ArrayRegion)refTargetOfTarget;
		}
		arrayType = ArrayRegion.getArrayTypeByReference(type, -1);
		return simulationState.getArrayReferenceTarget(context, componentType, arrayType, reference);
	}

	public static ArrayRegion getArrayReferenceTarget(ISimulationContext context, ILValue reference)
	{
		return getArrayReferenceTarget(context, (ScalarRegion)getRegion(context, reference));
	}

	/**
	 * Reads the reference's value with the dereference-aware getter, gives it a target if it has
	 * none, and returns the value. The flag records whether a dereference triggered the
	 * initialization.
	 */
	public static Value initializeReference(ISimulationContext context, ScalarRegion referenceRegion, boolean bInitializedByDereference)
	{
		Value referenceValue = context.getSimulationState().getRegionValueForDereference(context, referenceRegion);
		initializeReference(context, referenceRegion, referenceValue, bInitializedByDereference);
		return referenceValue;
	}

	/**
	 * An lvalue's own region is used. A string literal gets a new array region sized to its length
	 * and holding the literal. Any other value gets a new scalar region holding it. Non-lvalues
	 * therefore get a distinct region, and so a distinct reference, on each call.
	 */
	public static Value getAddressOf(ISimulationContext context , ISimpleExpression expression)
	{
		SimulationState simulationState = context.getSimulationState();
		Region referenceTarget;
		if (expression instanceof ILValue)
		{
			referenceTarget = getRegion(context, ((ILValue)expression));
		}
		else if (expression instanceof StringConstant)
		{
			StringConstant constant = (StringConstant)expression;
			int length = constant.getLength();
			Value arrayLength = UConstant.get(length, context.getLanguageDialect());
			IModelGeneralType stringType = UModelGeneralType.getArrayType(constant.getType(), length);
			Region arrayRegion = simulationState.createArrayRegion(context, stringType, true, new Value[]{arrayLength});
			simulationState.setValue(arrayRegion, constant);
			referenceTarget = arrayRegion;
		}
		else
		{
			ITyped typed = (ITyped)expression;
			Value value = (Value)expression;
			referenceTarget = simulationState.createScalarRegion(typed.getType());
			simulationState.setValue(referenceTarget, value);
		}

		return simulationState.createReference(referenceTarget);
	}

	/**
	 * Returns a scalar region that holds the expression or points to it. A non-lvalue gets a new
	 * region, filled only when it is a constant. A compound region is wrapped in a new
	 * pointer-typed scalar holding a reference to it, reported to the listener as an address-of
	 * assignment.
	 */
	public static ScalarRegion getReferenceRegion(ITyped expression, ISimulationContext context)
	{
		SimulationState simulationState = context.getSimulationState();
		Region region;
		if (expression instanceof ILValue)
		{
			region = getRegion(context, (ILValue)expression);
		}
		else
		{
			region = createRegion(simulationState, expression.getType());
			if (expression instanceof Constant)
			{
				simulationState.setValue(region, (Value)expression);
			}
		}
		ScalarRegion result;
		if (region instanceof ScalarRegion)
		{
			result = (ScalarRegion)region;
		}
		else
		{
			Value reference = simulationState.createReference(region);
			result = simulationState.createScalarRegion(expression.getType().getPointerType());
			simulationState.setValue(result, reference);
			context.getListener().regionAssignment(result, reference, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.ADDRESS_OF));
		}
		return result;
	}

	/**
	 * The array reference's region and the index value are resolved before the element region is
	 * requested.
	 */
	private static Region getArrayElementRegion(ISimulationContext context, PathSimulationState simulationState, ArrayElementAccess arrayElementAccess)
	{
		ILValue array = arrayElementAccess.getArray();
		ScalarRegion arrayReferenceRegion = (ScalarRegion)getRegion(context, simulationState, array);
		Value arrayIndex = getValue(context, (ISimpleExpression)arrayElementAccess.getIndex());
		Region region = USimulationStateReading.getRegion((AbstractSimulationState)simulationState, (IExpression)arrayElementAccess.getIndex());
		// When the index evaluates to the null reference and has a scalar region, its value is
		// read again with the dereference-aware getter.
		if(arrayIndex.equals(NullReference.INSTANCE) && region instanceof ScalarRegion)
			arrayIndex = simulationState.getRegionValueForDereference(context, (ScalarRegion)region);
		return simulationState.getArrayElementRegion(context, arrayElementAccess.getType(), array.getType(), arrayReferenceRegion, arrayIndex);
	}

	/**
	 * Creates a target only when the value cannot be null, returning false otherwise. Even then,
	 * the read may have stored a new unknown value in the region.
	 */
	public static boolean initializeNonNullReference(ISimulationContext context, ScalarRegion referenceRegion)
	{
		Value referenceValue = getRegionValue(context, referenceRegion);
		if (referenceValue.mayRepresentNull()) return false;
		initializeReference(context, referenceRegion, referenceValue, false);
		return true;
	}

	public static References getReferences(AbstractSimulationState simulationState, Region initialRegion,
			Comparator<? super Region> regionsComparator)
	{
		ReferenceCollector referencesCollector = new ReferenceCollector(simulationState, regionsComparator);
		return referencesCollector.getReferencesForRegion(initialRegion);
	}

	/**
	 * For a fake region holding an unknown value, returns the first non-fake region that refers to
	 * the same value, in the order getReferringRegions gives. Returns null if the region is not
	 * fake, its value is not unknown, or every referrer is fake.
	 */
	public static Region getNotFakeRegion(AbstractSimulationState simulationState, Region fakeRegion)
	{
		if(FakeRegionsFactory.isFake(fakeRegion))
		{
			Value value = simulationState.getValue(fakeRegion);
			if(!(value instanceof UnknownValue)) return null;
			for(Region reference : simulationState.getReferringRegions(value))
			{
				if(!FakeRegionsFactory.isFake(reference))
				{
					return reference;
				}
			}
		}
		return null;
	}

	public static void initializeEnvironment(ISimulationContext context, IPathElement element)
	{
		// Pushes a new frame of method variables for the element onto the environment's call
		// stack.
		MethodVariables methodVariables = SimulationDirection.createMethodVariables(context, element, true, null);
		context.getSimulationState().getEnvironment().pushCallStackVariables(methodVariables);
	}

	// A value not known to be non-null is considered unknown
	public static boolean isUnknown(AbstractSimulationState simulationState, Value value, boolean bConsiderReferencePrimitive)
	{
		// Constants and other known values are never unknown.
		if(!(value instanceof UnknownValue)) return false;
		if(!simulationState.isNotNullBecauseOfReferenceTarget(value)) return true;
		// With the flag set, a non-null reference whose target is a non-void primitive scalar
		// still counts as unknown. For example, a pointer to int with a known target returns true.
		if(bConsiderReferencePrimitive)
		{
			Region region = simulationState.getReferenceTarget(value);
			if( region instanceof ScalarRegion &&
					((ScalarRegion)region).getType().isPrimitive() &&
					!((ScalarRegion)region).getType().isVoid())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for the unknown provider instead of asking it for a value.
	 */
	public static Value getValue(IValueProvider valueProvider, IModelGeneralType type)
	{
		if(isUnknown(valueProvider))
		{
			return null;
		}
		return valueProvider.getValue(type);
	}

	/**
	 * An array initializer with a numeric index yields that element's expression, taking into
	 * account whether the array is filled inside a loop. If the expression has no value, a new
	 * unknown value is returned. Any other combination falls back to the provider's
	 * element-independent value.
	 */
	public static Value getArrayElementValue(ISimulationContext context , AbstractSimulationState simulationState, IValueProvider valueProvider, IModelGeneralType type, Value index)
	{
		if(valueProvider instanceof ArrayInitValueProvider && index instanceof NumericConstant)
		{
			ISimpleExpression expression = ((ArrayInitValueProvider)valueProvider).getValue(type, ((NumericConstant)index).getNumber().intValue(),
					isArrayInitializedInLoop(context, valueProvider));
			Value value = USimulationStateReading.getValue(simulationState, expression);
			if(value == null)
				return simulationState.createUnknownValue();
			return value;
		}
		return getValue(valueProvider, type);
	}

	/**
	 * Scans the current flow path for a definition, inside a loop, of an array element whose
	 * array's provider is this provider. One such definition is enough to return true.
	 */
	public static boolean isArrayInitializedInLoop(ISimulationContext context, IValueProvider valueProvider)
	{
		Iterator<IPathElement> iterator = context.getCurrentElement().getFlowPath().iterator();
		while (iterator.hasNext())
		{
			IPathElement element = iterator.next();
			if (element instanceof ISingleDefinition && element.getCfgElement().getLoopDescriptor() != null) {
				ILValue definedVariable = ((ISingleDefinition)element).getDefinedVariable();
				if (!(definedVariable instanceof ArrayElementAccess)) {
					continue;
				}
				Region arrayRegion = USimulationStateReading.getRegion(context.getSimulationState(), ((ArrayElementAccess)definedVariable).getArray());
				arrayRegion = USimulationStateReading.getReferenceTarget(context.getSimulationState(), arrayRegion);
				if(arrayRegion instanceof ArrayRegion && ((ArrayRegion)arrayRegion).getValueProvider().equals(valueProvider)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isUnknown(IValueProvider valueProvider)
	{
		return UnknownValueProvider.getInstance() == valueProvider;
	}

	public static void copyValue(ISimulationContext context, Region sourceRegion, Region targetRegion)
	{
		// Copying a region onto itself is skipped; otherwise the listener is told after the copy
		// has been executed.
		if(!sourceRegion.equals(targetRegion))
		{
			SimulationDirection.executeValueCopying(context, sourceRegion, targetRegion);
			context.getListener().regionCopy(sourceRegion, targetRegion);
		}
	}

	/**
	 * Returns the union of the field keys of both structures, sorted by name so the order does not
	 * depend on hash order.
	 */
	public static List<IModelField> getExistingFields(StructureRegion structureRegion1, StructureRegion structureRegion2)
	{
		Set<IModelField> fieldSet = new HashSet<IModelField>(structureRegion1.getSubRegionKeys());
		fieldSet.addAll(structureRegion2.getSubRegionKeys());
		List<IModelField> fieldsList = new ArrayList<IModelField>(fieldSet);
		Collections.sort(fieldsList, new Comparator<IModelField>()
		{
			@Override
			public int compare(IModelField o1, IModelField o2)
			{
				return o1.getName().compareTo(o2.getName());
			}
		});
		return fieldsList;
	}

	public static void removeValue(UnknownValue value, ISimulationContext context)
	{
		// A value change to null removes the unknown value from the state.
		Modifications.apply(context, new ValueChange(value, null));
	}

	public static UnknownValue createValueWithType(ISimulationContext context, IModelGeneralType type)
	{
		UnknownValue result = context.getSimulationState().createUnknownValue();
		// Type information is applied with isDefined false, since the value may hold a more
		// specific type.
		applyTypeInformation(context, result, type, false);
		return result;
	}

	/**
	 * Applies information of the given type to the value: its refineable type, a non-negativity
	 * fact for unsigned types and, for unknown values, the type itself.
	 *
	 * @param context the analysis context
	 * @param value the value
	 * @param type the type of the assignee e.g. variable to which 'value' is assigned.
	 * @param bIsDefined whether the type is defined
	 */
	public static void applyTypeInformation(ISimulationContext context, Value value, IModelGeneralType type, boolean bIsDefined)
	{
		PathSimulationState simulationState = context.getSimulationState();
		RefineableGeneralType refineableGeneralType = RefineableGeneralType.create(type, bIsDefined);
		if (refineableGeneralType != null)
		{
			simulationState.setValueType(value, refineableGeneralType);
		}
		// For an unsigned type, the fact 0 <= value is asserted, marked implicit. An unknown
		// unsigned int therefore never goes below zero.
		if(UModelGeneralType.isUnsigned(type))
		{
			NumericConstant zero = UConstant.getZero(type);
			simulationState.assertInequality(context, zero, value, InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT);
		}
		// Only unknown values record the type; constants keep their own.
		if(value instanceof UnknownValue)
		{
			((UnknownValue)value).setType(type);
		}
	}

	public static Region getReferenceTargetIfCan(ScalarRegion reference, ISimulationContext context)
	{
		// Returns null when the reference may be null; otherwise a target is created if needed and
		// returned.
		if (!initializeNonNullReference(context, reference)) return null;
		return USimulationStateReading.getReferenceTarget(context.getSimulationState(), reference);
	}

	/**
	 * Takes the first unknown operand and searches its facts for a not-equal assertion between the
	 * two values, in either order. Two known values always give false.
	 */
	public static boolean containsNotEqualAssertion(AbstractSimulationState simulationState, Value value1, Value value2)
	{
		UnknownValue unknownValue;
		if (value1 instanceof UnknownValue)
		{
			unknownValue = (UnknownValue) value1;
		}
		else if (value2 instanceof UnknownValue)
		{
			unknownValue = (UnknownValue) value2;
		}
		else return false;

		Collection<IFact> facts = simulationState.getFacts(unknownValue);
		for (IFact fact : facts)
		{
			if (fact instanceof NotEqualAssertion)
			{
				NotEqualAssertion notEqualAssertion = (NotEqualAssertion) fact;
				if (isNotEqualAssertion(value1, value2, notEqualAssertion)) return true;
			}
		}
		return false;
	}

	/**
	 * Numeric constants compare equal by number even when equalValue differs. For example, the
	 * same number stored as constants of two different types is equal here.
	 */
	private static boolean equalValues(Value value1, Value value2)
	{
		if (value1.equalValue(value2)) return true;
		if (value1 instanceof NumericConstant && value2 instanceof NumericConstant)
		{
			return UConstant.isEqual((NumericConstant) value1, (NumericConstant) value2);
		}
		return false;
	}

	/**
	 * The assertion's first operand is always unknown and is matched exactly. Its second operand
	 * is matched with equalValues, so numeric constants match by number.
	 */
	private static boolean isNotEqualAssertion(Value value1, Value value2, NotEqualAssertion assertion)
	{
		UnknownValue first = assertion.getFirstOperand();
		Value second = assertion.getSecondOperand();
		if (value1.equalValue(first) && equalValues(value2, second)) return true;
		if (value2.equalValue(first) && equalValues(value1, second)) return true;
		return false;
	}

	private static void initializeReference(ISimulationContext context, ScalarRegion referenceRegion, Value referenceValue, boolean bInitializedByDereference)
	{
		SimulationState simulationState = context.getSimulationState();
		// A value that already has a target keeps it, so repeated calls create nothing new.
		if(simulationState.hasReferenceTarget(referenceValue)) return;//value already has a target
		// A constant of simple type gets no target.
		if(referenceValue instanceof Constant && ((Constant)referenceValue).getType().isSimple()) return;
		IModelGeneralType referenceType = referenceRegion.getType();
		Region region = createReferenceTarget(simulationState, referenceType, referenceValue);
		IModelType simpleType = referenceType.getSimpleType();
		if (region == null && simpleType != null)
		{
			//Fall back to a structure region of the reference's type
			region = simulationState.createStructureRegion(referenceType, simpleType, false);
		}
		simulationState.initializeReference(context, referenceValue, region, bInitializedByDereference);
		context.getListener().initializeReference(referenceRegion, region);
	}

	/**
	 * Returns the only non-static field of the type, or null when there is none or more than one.
	 * Fields {static a, b} give b; fields {a, b} give null.
	 */
	static IModelField findOnlyInstanceField(IModelType simpleType)
	{
		IModelField candidate = null;
		for (IModelField field : simpleType.getFields())
		{
			if (UFlags.isStatic(field.getFlags())) continue;
			if (candidate != null) return null;
			candidate = field;
		}
		return candidate;
	}

	private static Region getPointerDerefRegion(ISimulationContext context, PathSimulationState simulationState, PointerDeref pointerDeref)
	{
		ScalarRegion pointerRegion = (ScalarRegion)getRegion(context, simulationState, pointerDeref.getPointer());
		// The pointer's region must be scalar; the flag passed as true marks this as a
		// dereference.
		return simulationState.getPointerDereferenceResult(context, pointerDeref.getType(), pointerRegion, true);
	}

	/**
	 * For a primitive reference type, the target is a scalar of that same type. Otherwise the
	 * value's recorded refineable type builds the target, unless it cannot be assigned to the
	 * reference's element type. Failing that, pointers and by-refs get an undefined region of
	 * their element type, and other types get a region from the declared type.
	 */
	private static Region createReferenceTarget(SimulationState simulationState, IModelGeneralType regionType, Value referenceValue)
	{
		if(regionType.isPrimitive())
		{
			return simulationState.createScalarRegion(regionType);
		}
		RefineableGeneralType valueType = simulationState.getValueType(referenceValue);
		if (valueType != null)
		{
			boolean shouldUseRefineableGeneralType = true;
			if (regionType.getElementType() != null)
			{
				RefineableType.CheckResult checkResult = valueType.isAssignableTo(regionType.getElementType());
				if (checkResult == null || !checkResult.isAssignableTo())
				{
					shouldUseRefineableGeneralType = false;
				}
			}

			if (shouldUseRefineableGeneralType)
			{
				return valueType.createRegion(simulationState);
			}
		}
		if(UModelGeneralType.isPointerOrByRef(regionType))
		{
			return createRegion(simulationState, regionType.getElementType(), false);
		}
		else
		{
			RefineableGeneralType type = RefineableGeneralType.create(regionType, false);
			return type.createRegion(simulationState);
		}
	}

	/**
	 * Returns true if type is neither a reference type (we don't determine its type from actual assignments
	 * to particular variables) nor a pointer or by-ref type (may point to any structure).
	 */
	private static boolean isTypeKnown(IModelGeneralType type)
	{
		return !type.isReference() && !UModelGeneralType.isPointerOrByRef(type);
	}

	private static Region createRegion(AbstractSimulationState simulationState, IModelGeneralType type, boolean isScalar, boolean isDefined)
	{
		return isScalar ? simulationState.createScalarRegion(type) : createStructureRegion(simulationState, type, isDefined);
	}

	/**
	 * Follows the chain of first instance fields down to a field of the expected type and returns
	 * its region, creating field regions on the way. For A { B b; ... } and B { int x; ... } with
	 * int expected, this is the region of b.x. Returns null if no such chain exists.
	 */
	public static Region getFirstFieldRegion(SimulationState simulationState, StructureRegion structureRegion, IModelGeneralType expectedFieldType)
	{
		IModelType structureType = getStructureType(structureRegion);
		List<IModelField> pathToFirstField = getPathToFirstField(expectedFieldType, structureType);
		if(pathToFirstField == null)
		{
			return null;
		}
		Region region = structureRegion;
		for(IModelField modelField : pathToFirstField)
		{
			region = simulationState.getFieldRegion((StructureRegion)region, modelField);
		}
		return region;
	}

	/**
	 * Uses the defined type first, then the first extended type. A structure with neither throws
	 * IllegalStateException.
	 */
	public static IModelType getStructureType(StructureRegion structureRegion)
	{
		RefineableType refineableType = structureRegion.getType();
		IModelType result = null;
		if(refineableType != null){
			result = refineableType.getDefined();
			if(result != null)
				return result;
			ArrayList<IModelType> extendedTypes = refineableType.getExtendedTypes();
			if(extendedTypes.size() > 0)
				return extendedTypes.get(0);
		}
		throw new IllegalStateException("Couldn't get structure's type");
	}

	public static IModelGeneralType getType(Region region)
	{
		if(region instanceof ScalarRegion)
		{
			return ((ScalarRegion)region).getType();
		}
		else if(region instanceof ArrayRegion)
		{
			// An array region reports its initial component type, not the array type itself.
			return ((ArrayRegion)region).getGeneralType().getInitialComponentType();
		}
		else
		{
			return getStructureType((StructureRegion)region).toGeneralType();
		}
	}

	/**
	 * Builds the chain of first instance fields that ends at a field of the expected type, with
	 * typedefs stripped on both sides. Returns null on a structure with no instance field, a
	 * reference-typed first field, a first field of the structure's own type, or a chain ending in
	 * a non-structure field.
	 */
	public static List<IModelField> getPathToFirstField(IModelGeneralType expectedFieldType, IModelType initialStructureType)
	{
		List<IModelField> result = new ArrayList<>();
		IModelType structureType = initialStructureType;
		expectedFieldType = UModelGeneralType.stripTypedefs(expectedFieldType);
		do
		{
			IModelField firstField = UModelField.getFirstInstanceField(structureType);
			if(firstField == null)
			{
				return null;
			}
			IModelGeneralType fieldType = firstField.getGeneralType();
			IModelType fieldSimpleType = fieldType.getSimpleType();
			if(fieldType.isReference() ||
					(fieldSimpleType != null && UModelGeneralType.binaryEqualTypes(structureType, fieldSimpleType)))
			{
				return null;
			}
			result.add(firstField);
			if(UModelGeneralType.binaryEqualTypes(UModelGeneralType.stripTypedefs(fieldType), expectedFieldType))
			{
				return result;
			}
			// A non-structure field type has no simple type, so the loop ends and null is
			// returned.
			structureType = fieldSimpleType;
		}while(structureType != null);
		return null;
	}

	/**
	 * Gives the refineable type of the object a method is called on. A null region, or a by-ref to
	 * a type parameter, gives null. A reference has its target initialized, and the target's
	 * recorded type is returned. Any other region is dereferenced as the method's declaring type.
	 * For both, the flag is false only for constructors.
	 */
	public static RefineableGeneralType getRefineableTypeForThisReference(ISimulationContext context, IModelMethod targetMethod,
		ScalarRegion targetObjectRegion, Value targetObjectValue)
	{
		if (targetObjectRegion == null) return null;
		PathSimulationState simulationState = context.getSimulationState();
		IModelGeneralType generalType = targetObjectRegion.getType();
		if(generalType.isByRef() && generalType.getElementType().isTypeParameter())
			return null;
		if (generalType.isReference())
		{
			initializeReference(context, targetObjectRegion, !UFlags.isConstructor(targetMethod.getFlags()));
			return simulationState.getReferenceTargetType(targetObjectValue);
		}
		else
		{
			Region region = simulationState.getPointerDereferenceResult(context, targetMethod.getDeclaringType().toGeneralType(),
					targetObjectRegion, !UFlags.isConstructor(targetMethod.getFlags()));
			// A scalar dereference result yields a defined refineable type built from that
			// scalar's type.
			if (region instanceof ScalarRegion)
				return RefineableGeneralType.create(((ScalarRegion)region).getType(), true);
			StructureRegion targetRegion = (StructureRegion)region;
			return targetRegion.getGeneralType();
		}
	}

	/**
	 * Notifies that inequality was added to inequalities graph.
	 *
	 * @param fact
	 *            fact that was added to inequalities graph
	 * @param context
	 *            the analysis context
	 */
	public static void notifyInequalityGraphUpdated(IFact fact, ISimulationContext context)
	{
		// Builds its own Modifications and applies them when done, unlike the overload that takes
		// Modifications from its caller.
		notifyInequalityGraphUpdated(context, Collections.singleton(fact));
	}

	/**
	 * Let's notify the simulation state that inequality graph was updated by some fact.
	 *
	 * @param modifications
	 *            the list of modifications to apply
	 * @param fact
	 *            the updated fact whose impact should be computed
	 * @param context
	 *            the analysis context
	 */
	public static void notifyInequalityGraphUpdated(Modifications modifications, IFact fact, ISimulationContext context)
	{
		// Changes are only collected into the given Modifications; the caller must apply them.
		notifyInequalityGraphUpdated(modifications, context, Collections.singleton(fact));
	}

	/**
	 * Checks consequences of fact updates for given unknown value.
	 */
	public static void notifyInequalitiesGraphUpdated(UnknownValue value, ISimulationContext context)
	{
		// Every fact on the value is re-examined, not only the most recent one.
		notifyInequalityGraphUpdated(context, context.getSimulationState().getFacts(value));
	}

	private static void notifyInequalityGraphUpdated(ISimulationContext context, Collection<IFact> facts)
	{
		Modifications modifications = new Modifications();
		notifyInequalityGraphUpdated(modifications, context, facts);
		// The collected changes are applied together through the context once all facts are
		// processed.
		context.apply(modifications);
	}

	private static void notifyInequalityGraphUpdated(Modifications modifications, ISimulationContext context, Collection<IFact> facts)
	{
		context.getSimulationState().notifyInequalitiesGraphUpdated(modifications, facts, context);
	}

	/**
	 * Gets possible logical value of the expression stored in given simulation
	 * state. If logical value cannot be established null will be returned
	 *
	 * @param context
	 *            analysis context
	 * @param value
	 *            the expression to be evaluated
	 * @return boolean value as Boolean object or null if logical value cannot be
	 *         determined.
	 */
	public static Boolean getLogicalValue(ISimulationContext context, Value value)
	{
		// A primitive constant gives its truth value. A value with a not-equal-to-zero fact gives
		// TRUE, using the dialect's zero. Non-constant values never give FALSE here; everything
		// else gives null.
		if(value instanceof PrimitiveConstant)
		{
			return ((PrimitiveConstant)value).isTrue();
		}
		if(containsNotEqualAssertion(context.getSimulationState(), value, UConstant.getZero(context.getLanguageDialect())))
		{
			return Boolean.TRUE;
		}
		return null;
	}

	/**
	 * Collects the region, the targets of references it holds and all their sub regions
	 * into the given set, skipping regions that have already been visited.
	 */
	public static void getRegionWithSubRegions(ISimulationContext context, Region region, Set<Region> regions)
	{
		// The set doubles as the visited set, so cyclic references end the walk instead of
		// recursing forever.
		if(regions.contains(region)) return;
		regions.add(region);

		while(region instanceof ScalarRegion)
		{
			ScalarRegion scalarRegion = (ScalarRegion)region;
			// Only pointer, by-ref and array scalars are followed to a target; any other scalar
			// ends the chain.
			if(!scalarRegion.getType().isByRef() && !scalarRegion.getType().isPointer() && !scalarRegion.getType().isArray()) break;
			// Targets are followed only when the value cannot be null; a target may be created on
			// the way. A self-referring target ends the chain.
			Region newRegion = getReferenceTargetIfCan(scalarRegion, context);
			if(newRegion == null || newRegion.equals(region)) break;
			region = newRegion;
			if(regions.contains(region)) return;
			regions.add(region);
		}
		// The region reached after following references has each subregion collected recursively.
		if(region instanceof CompoundRegion)
		{
			Collection<Region> subRegions = ((CompoundRegion)region).getSubRegions();
			for(Region reg : subRegions)
			{
				getRegionWithSubRegions(context, reg, regions);
			}
		}
	}

	public static Set<Region> getRegionWithSubRegions(ISimulationContext context, ILValue var)
	{
		// The linked set keeps discovery order, so the variable's own region comes first.
		Set<Region> regions = new LinkedHashSet<Region>();
		Region region = getRegion(context,var);
		if( region != null )
		{
			getRegionWithSubRegions(context, region, regions);
		}
		return regions;
	}

	/**
	 * Calculates constant value of given expression only if number instance is of {@link BigInteger} type.
	 * Use {@link #getConstantValue(ISimpleExpression, ISimulationContext)} and instanceof check
	 * if you want to get constant value no matter what type it is.
	 * @param expression an expression in given analysis context
	 * @param context the simulation context of expression
	 * @return big integer value of given expression if can be deterministically or symbolically calculated, <code>null</code> otherwise
	 */
	public static BigInteger getConstantValueIfIntegral(ISimpleExpression expression, ISimulationContext context)
	{
		Number value = getConstantValue(expression, context);
		// Only integral numbers are returned; a floating constant yields null.
		if(value instanceof BigInteger) return (BigInteger)value;
		return null;
	}

	/**
	 * Calculates constant value of given expression
	 * @param expression an expression in given analysis context
	 * @param context the simulation context of expression
	 * @return number value of given expression if can be deterministically or symbolically calculated, <code>null</code> otherwise
	 */
	public static Number getConstantValue(ISimpleExpression expression, ISimulationContext context)
	{
		// Takes a numeric constant directly, or the numeric constant currently held by an lvalue,
		// and returns the number after re-casting the constant to its own type. Reading an lvalue
		// may create its region and an unknown value.
		if(expression instanceof NumericConstant)
		{
			return getCastedValue((NumericConstant)expression);
		}
		if(expression instanceof ILValue)
		{
			Value expressionValue = getValue(context, expression);
			if(expressionValue instanceof NumericConstant)
			{
				return getCastedValue((NumericConstant)expressionValue);
			}
		}
		return null;
	}

	public static StringConstant getStringConstantValue(IExpression expression, ISimulationContext context)
	{
		// One address-of operator is stripped, so &"abc" yields the literal just as "abc" does.
		if(expression instanceof UnaryOperatorExpression &&
				UnaryOperator.ADDRESS.equals(((UnaryOperatorExpression)expression).getUnaryOperator()))
		{
			expression = ((UnaryOperatorExpression)expression).getValues()[0];
		}
		if(expression instanceof StringConstant)
		{
			return (StringConstant)expression;
		}
		// An lvalue yields a string only if its current value is a string constant.
		if(expression instanceof ILValue)
		{
			Value expressionValue = getValue(context, (ILValue)expression);
			if(expressionValue instanceof StringConstant)
			{
				return (StringConstant)expressionValue;
			}
		}
		return null;
	}

	/**
	 * Re-casts the constant to its own type and returns the resulting number. If the cast does not
	 * produce a numeric constant, the original number is returned.
	 */
	private static Number getCastedValue(NumericConstant constant)
	{
		PrimitiveConstant primitiveConstant = constant.cast(constant.getType());
		if(primitiveConstant instanceof NumericConstant)
		{
			return ((NumericConstant)primitiveConstant).getNumber();
		}
		return constant.getNumber();
	}

}
