package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BooleanCastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SpecialEqualityFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UFormula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.NotEqualityFactResolver;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.HashCollectionFactory;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.LinkedHashCollectionFactory;
import com.ellelia.flowanalysis.common.util.collections.LinkedMultiMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutable part of the state used during the symbolic simulation. It contains symbolic values,
 * regions representing memory, and passed conditions. Symbolic values and regions may be related
 * and some facts about these relations are given. Passed execution path conditions are represented
 * by inequalities and also as a formulas.
 */
public abstract class SimulationState extends AbstractSimulationState implements IDeepCloneable {

	/**
	 * Inequalities graph for inequalities between symbolic values.
	 */
	private InequalitiesGraph       _inequalitiesGraph = null;

	/**
	 * Bidirectional map between symbolic values and their types.
	 */
	private IBidirectionalMap11<Value, RefineableGeneralType> _valueTypeMap = null;

	/**
	 * Map between types and facts related to them.
	 */
	private MultiMap<RefineableGeneralType, IFact> _typeFactsMap = null;
	private List<RegionInfo>                       _regionsInfo;
	private Set<UnknownValue>                      _valuesCreatedOnlyWithConstructors;

	/**
	 * Initializes a new SimulationState.
	 */
	protected SimulationState() {
		initializeSimulationState();
	}

	/**
	 * Gets the type assigned to the given value.
	 * 
	 * @param value value for which RefineableGeneralType should be returned; cannot be
	 *            <code>null</code>.
	 * @return a RefineableGeneralType relative to the value passed as argument; this result may be
	 *         <code>null</code> if the type for the value is not known,
	 */
	public RefineableGeneralType getValueType( Value value ) {
		return _valueTypeMap.get( value );
	}

	/**
	 * Gets a value which has the given RefineableGeneralType. This is the reverse method of the
	 * {@link #getValueType(Value)}.
	 * 
	 * @param type RefineableGeneralType that is relative to the returned value; cannot be
	 *            <code>null</code>.
	 * @return Value having the given type.
	 */
	public Value getValueOfType( RefineableGeneralType type ) {
		return _valueTypeMap.getKey( type );
	}

	/**
	 * Associates the given reference value with the given region and applies the resulting
	 * modification.
	 * 
	 * @param context symbolic simulation context; cannot be <code>null</code>,
	 * @param referenceValue Value; cannot be <code>null</code>,
	 * @param region Region used to create new reference; cannot be <code>null</code>,
	 * @param bInitializedByDereference boolean to indicate reference was initialized by
	 *            dereferencing or not.
	 */
	public void initializeReference( ISimulationContext context,
	                                 Value referenceValue,
	                                 Region region,
	                                 boolean bInitializedByDereference ) {
		if( bInitializedByDereference ) {
			context.getListener().referenceIsAboutToBeDereferenced( referenceValue );
		}
		Modifications.apply( context, initializeReference0( referenceValue, region ) );
	}

	/**
	 * Associates the given reference value with the given region. The change of the reference is
	 * added to the given modifications.
	 * 
	 * @param referenceValue Value; cannot be <code>null</code>.
	 * @param referenceTarget Region cannot be <code>null</code>.
	 * @param modifications Value change of the referenceValue; cannot be <code>null</code>.
	 * @see #initializeReference(ISimulationContext, Value, Region, boolean)
	 */
	public void initializeReference( Value referenceValue,
	                                 Region referenceTarget,
	                                 Modifications modifications ) {
		modifications.add( initializeReference0( referenceValue, referenceTarget ) );
	}

	public Location removeReference( Value referenceValue ) {
		return (Location)_referenceLocationMap.remove( referenceValue );
	}

	/**
	 * Sets type for the given symbolic value.
	 * 
	 * @param value Value for which type is set; cannot be <code>null</code>,
	 * @param type RefineableGeneralType that is assigned to the symbolic value.
	 */
	public void setValueType( Value value, RefineableGeneralType type ) {
		_valueTypeMap.put( value, type );
	}

	/**
	 * Associates the given symbolic value with the given region.
	 * 
	 * @param region Region for which the given value is associated; cannot be <code>null</code>,
	 * @param value Value to associate with the region; if it is <code>null</code>, the regions
	 *            association with the previous value is removed, but no value is associated with
	 *            the given region,
	 * @param context symbolization simulation context to be used, cannot be <code>null</code>.
	 */
	public void setValue( Region region, Value value, ISimulationContext context ) {
		// The old value is unbound before the new one is stored. It is removed only after the new
		// binding exists, so a value that is still held elsewhere is not collected too early.
		Value previousValue = _regionValueMap.remove( region );

		if( value != null ) {
			if( region instanceof ScalarRegion ) {
				ScalarRegion scalarRegion = (ScalarRegion)region;

				// A string constant stored into an array-typed scalar region becomes a fresh array
				// region. The scalar region gets a reference to that array, and the constant is
				// then stored into the array region itself.
				if( value instanceof StringConstant && scalarRegion.getType().isArray() ) {
					IModelGeneralType arrayType = scalarRegion.getType();
					SimulationState simulationState = context.getSimulationState();
					ArrayRegion arrayRegion = simulationState.createArrayRegion(
						context, scalarRegion.getType(), true );
					Value arrayReference = simulationState.createReference( arrayRegion );

					if( value instanceof StringConstant ) {
						arrayRegion.setValueProvider( new ArrayInitValueProvider( arrayType.getSize(),
							arrayType.getElementType() ) );
					}
					setValue( region, arrayReference );
					// From here on the constant is written into the new array region, not into the
					// scalar region.
					region = arrayRegion;
				}
			}
			setValue( region, value );
		}

		// The previous value goes to the garbage collector with its facts, even when the same
		// value was just stored again.
		if( previousValue != null ) {
			removeValue( previousValue, context );
		}
	}

	/**
	 * Removes the given region and all related values and subregions from its execution path
	 * context.
	 * 
	 * @param region Region to be removed; cannot be <code>null</code>,
	 * @param context symbolic simulation context; this function may be called during simulation;
	 *            cannot be <code>null</code>.
	 */
	public static void removeRegion( Region region, ISimulationContext context ) {
		FAExtensions.getGarbageCollector().removeRegion( region, context );
	}

	/**
	 * Removes the given region and all related values and subregions from its execution path
	 * context.
	 * 
	 * @param region Region to be removed; cannot be <code>null</code>.
	 * @param context symbolic simulation context; this function may be called during simulation;
	 *            cannot be <code>null</code>.
	 */
	public void removeRegion( Region region, ISimulationContext context, ISimpleLValue variableToRemove ) {
		FAExtensions.getGarbageCollector().removeRegion( region, context, variableToRemove );
	}

	/**
	 * Removes the given region together with its reference from the state.
	 * 
	 * @param region Region to be removed; cannot be <code>null</code>,
	 * @param context symbolic simulation context; this function may be called during simulation;
	 *            cannot be <code>null</code>.
	 */
	public static void removeRegionWithReference( Region region, ISimulationContext context ) {
		FAExtensions.getGarbageCollector().removeRegionWithReference( region, context );
	}

	/**
	 * Removes value. Also the facts related with the specified values are removed.
	 * 
	 * @param value Value to be removed; cannot be <code>null</code>,
	 * @param context symbolic simulation context; this function may be called during simulation;
	 *            cannot be <code>null</code>.
	 */
	public static void removeValue( Value value, ISimulationContext context ) {
		FAExtensions.getGarbageCollector().removeValue( value, context );
	}

	/**
	 * Gets the region of the given field in the parent region, creating it if needed. A newly
	 * created field region gets its value from the parent's value provider unless it is unknown.
	 */
	public Region getFieldRegion( StructureRegion parentRegion, IModelField modelField ) {
		Region fieldRegion = parentRegion.getFieldRegion( modelField );

		if( fieldRegion == null ) {
			IModelGeneralType fieldType = modelField.getGeneralType();
			fieldRegion = USimulationState.createRegionOnStack( this, fieldType );
			setFieldRegion( parentRegion, modelField, fieldRegion );
			// A non-reference array field, such as an inline array, gets an unknown value that is
			// bound straight to a new array region, so the field can be indexed without a separate
			// dereference.
			if( fieldType.isArray() && !fieldType.isReference() ) {
				Value value = createUnknownValue();
				_regionValueMap.put( fieldRegion, value );
				initializeReference0( value, createArrayRegion( null, fieldType, true ) );
			}

			IValueProvider valueProvider = parentRegion.getValueProvider();
			// When the parent's provider is unknown, the field keeps whatever region creation gave
			// it.
			if( !USimulationState.isUnknown( valueProvider ) ) {
				Value value = USimulationState.getValue( valueProvider, fieldType );
				setValue( fieldRegion, value );
			}
		}
		return fieldRegion;
	}

	/**
	 * Removes information that the subregion belongs to a containing region.
	 * 
	 * @param containingRegion Region that contains sub regions; cannot be <code>null</code>,
	 * @param subRegion Region that must be removed from the containing region; cannot be
	 *            <code>null</code>.
	 */
	public void removeSubRegion( CompoundRegion<?> containingRegion, Region subRegion ) {
		_subRegionBindingMap.removeSubRegion( containingRegion, subRegion );
	}

	/**
	 * Removes all sub regions of the containing region.
	 * 
	 * @param containingRegion Region that contains sub regions to be removed. This region cannot be
	 *            <code>null</code>.
	 */
	public final void removeAllSubRegions( CompoundRegion containingRegion ) {
		_subRegionBindingMap.removeSubRegions( containingRegion );
	}

	/**
	 * Looks for an array that is known to be this array shifted by a constant offset, and reuses
	 * the element region it already has at the shifted index. Only IntegerConstant offsets and
	 * arrays with an equal initial component type are matched. Returns null when nothing matches.
	 */
	private Region getMatchingArrayElementRegion( ISimulationContext context,
	                                              UnknownValue arrayRegionValue,
	                                              IntegerConstant arrayIndex,
	                                              IModelGeneralType arrayElementAccessType ) {
		for( IFact fact : context.getSimulationState().getFacts( arrayRegionValue ) ) {
			if( !( fact instanceof BinaryExpressionFact ) )
				continue;

			BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;

			BinaryOperator operator = binaryFact.getExpression().getOperator();
			if( !UOperator.isAnyOf( operator, UOperator.PLUS_MINUS ) )
				continue;

			// Rewrites the fact so that arrayRegionValue becomes an operand and another value
			// becomes the left-hand side. This lets the constant offset be read from the second
			// operand.
			binaryFact = NotEqualityFactResolver.transform( binaryFact, arrayRegionValue );

			ISimpleExpression added = binaryFact.getExpression().getSecondOperand();
			if( !( added instanceof IntegerConstant ) )
				continue;

			Region newArrayRegion = context.getSimulationState().getReferenceTarget( binaryFact.getLeftHandSide() );
			if( newArrayRegion instanceof ArrayRegion ) {
				IModelGeneralType initType = ( (ArrayRegion)newArrayRegion ).getGeneralType().getInitialComponentType();
				if( !initType.equals( arrayElementAccessType ) )
					continue;

				// Example: if the fact reads other = this + 2, the loop looks up element index - 2
				// of the other array. For other = this - 2 it looks up index + 2.
				int add = ( (IntegerConstant)added ).getNumber().intValue();
				// The facts are normalized such as if there occurrs sum then there occurs
				// no difference operator. So change of sign is needed only in case of addition.
				if( UOperator.isAnyOf( binaryFact.getExpression().getOperator(), UOperator.PLUS ) ) {
					add = -add;
				}

				// The index and offset are narrowed to int here, so indices beyond the int range
				// are not represented exactly.
				int newIndex = arrayIndex.getNumber().intValue() + add;
				IntegerConstant newIndexConst = IntegerConstant.get( arrayIndex.getType(),
					BigInteger.valueOf( newIndex ) );
				Region elementRegion = ( (ArrayRegion)newArrayRegion ).getElementRegion( newIndexConst );
				if( elementRegion != null ) {
					return elementRegion;
				}
			}
		}
		return null;
	}

	private Region getMatchingArrayElementRegion( ISimulationContext context,
	                                              ArrayRegion arrayRegion,
	                                              IntegerConstant arrayIndex ) {
		Value arrayRegionValue = context.getSimulationState().getReference( arrayRegion );
		if( arrayRegionValue instanceof UnknownValue ) {
			IModelGeneralType initType = arrayRegion.getGeneralType().getInitialComponentType();
			return getMatchingArrayElementRegion( context, (UnknownValue)arrayRegionValue, arrayIndex, initType );
		}

		return null;
	}

	/**
	 * Gets an element region associated with the given index in the given ArrayRegion, creating
	 * it if it does not exist yet.
	 * 
	 * @param context Symbolic simulation context. This parameter may be <code>null</code>.
	 * @param arrayRegion ArrayRegion in which an elements region will be returned; cannot be
	 *            <code>null</code>.
	 * @param arrayIndex Unique value of the element region to be returned; cannot be
	 *            <code>null</code>.
	 * @return Region of the element for the given index.
	 */
	public Region getArrayElementRegion( ISimulationContext context,
	                                     ArrayRegion arrayRegion,
	                                     Value arrayIndex ) {
		// Lookup order: an existing element region, then a region matched through an offset fact
		// (only for constant indices with a context), then a newly created one.
		Region elementRegion = arrayRegion.getElementRegion( arrayIndex );

		if( elementRegion == null ) {
			if( arrayIndex instanceof IntegerConstant && context != null ) {
				elementRegion = getMatchingArrayElementRegion( context, arrayRegion, (IntegerConstant)arrayIndex );
			}

			if( elementRegion == null ) {
				elementRegion = arrayRegion.createElementRegion( context, this, arrayIndex );
			}

			// Without a context, no bounds assertions can be made, so the plain setter is used.
			if( context == null ) {
				setArrayElementRegion( arrayRegion, arrayIndex, elementRegion );
			}
			else {
				setArrayElementRegion( context, arrayRegion, arrayIndex, elementRegion );
			}
		}
		return elementRegion;
	}

	/**
	 * Gets region of the result of pointer dereferencing.
	 * 
	 * @param context symbolic simulation context to be used; cannot be <code>null</code>.
	 * @param targetType type of the pointer target that will be used as dereferenced region's
	 *            type; this value cannot be <code>null</code>,
	 * @param pointerRegion Region to be dereferenced; cannot be <code>null</code>,
	 * @param initializedByDereference is true, when initialized by dereference only if the contained
	 *            value was null
	 * @return Region pointed to by the given ScalarRegion.
	 */
	public Region getPointerDereferenceResult( ISimulationContext context,
	                                           IModelGeneralType targetType,
	                                           ScalarRegion pointerRegion,
	                                           boolean initializedByDereference ) {
		Value pointerValue = USimulationState.initializeReference( context, pointerRegion,
			initializedByDereference );
		Location location = (Location)_referenceLocationMap.get( pointerValue );
		return location.getReferenceTarget( context, targetType );
	}

	public RefineableGeneralType getReferenceTargetType( Value reference ) {
		RefineableGeneralType result = getValueType( reference );
		if( result != null ) {
			return result;
		}

		Location location = (Location)_referenceLocationMap.get( reference );
		if( location == null ) {
			return null;
		}
		return location.getReferenceTargetType();
	}

	/**
	 * Gets region of the result of dereferencing by the given ScalarRegion.
	 * 
	 * @param context symbolic simulation context; cannot be <code>null</code>.
	 * @param elementType type of the array elements; this vale cannot be <code>null</code>,
	 * @param arrayType type of the array; this vale cannot be <code>null</code>,
	 * @param arrayReferenceRegion Reference region used to be deference; cannot be
	 *            <code>null</code>.
	 * @return ArrayRegion for which reference is arrayReferenceRegion.
	 */
	public ArrayRegion getArrayReferenceTarget( ISimulationContext context,
	                                            IModelGeneralType elementType,
	                                            IModelGeneralType arrayType,
	                                            ScalarRegion arrayReferenceRegion ) {
		Value referenceValue = getRegionValueForDereference( context, arrayReferenceRegion );
		// Constants of a simple type, such as a null literal, are left unbound. Any other value
		// with no target gets a new array region, marked as initialized by dereference.
		if( !hasReferenceTarget( referenceValue ) && !( referenceValue instanceof Constant && ( (Constant)referenceValue ).getType().isSimple() ) ) {
			// initialize referenced array and associate it with to the arrayReferenceRegion, which
			// is an array reference not a direct array, for example if we have
			// String[][] strings = ...;
			// strings is the direct array, in this case there is no reference associated with its
			// region, but strings[0] refers to an array, so its null value has to be referenced with
			// an array
			Region arrayRegion = createArrayRegion( context, arrayType, false );
			initializeReference( context, referenceValue, arrayRegion, true );
		}

		return getArrayReferenceTarget( context, elementType, arrayType, referenceValue );
	}

	public Value getRegionValueForDereference( ISimulationContext context, ScalarRegion reference ) {
		Value referenceValue = USimulationState.getRegionValue( context, reference );

		context.getListener().regionDereferenced( reference );

		// A possibly-null value is reported once and then replaced by a fresh unknown value, so
		// the simulation can carry on past the dereference.
		if( referenceValue.mayRepresentNull() ) {
			context.getListener().errorNullPointerDereference( reference );
			referenceValue = createUnknownValue();
			context.getSimulationState().setValue( reference, referenceValue );
		}
		return referenceValue;
	}

	/**
	 * Gets region of the result of dereferencing by the given value
	 * 
	 * @param context symbolic simulation context; cannot be <code>null</code>.
	 * @param elementType type of the array elements; this vale cannot be <code>null</code>,
	 * @param arrayType type of the array; this vale cannot be <code>null</code>.
	 * @param arrayReferenceValue Reference value used to be dereference. This parameter cannot be
	 *            <code>null</code>.
	 * @return ArrayRegion for which reference is arrayReferenceValue.
	 */
	public ArrayRegion getArrayReferenceTarget( ISimulationContext context,
	                                            IModelGeneralType elementType,
	                                            IModelGeneralType arrayType,
	                                            Value arrayReferenceValue ) {
		Location location = (Location)_referenceLocationMap.get( arrayReferenceValue );
		return location.getArrayRegion( context, elementType, arrayType );
	}

	public void setCompoundRegion( ISimulationContext context, CompoundRegion compoundRegion, Value referenceValue ) {
		Location location = (Location)_referenceLocationMap.get( referenceValue );
		location.setCompoundRegion( context, compoundRegion );
	}

	public void removeReferenceTarget( ISimulationContext context, Value referenceValue ) {
		Location location = (Location)_referenceLocationMap.get( referenceValue );
		if( location == null ) {
			return;
		}

		_referenceLocationMap.remove( referenceValue );
		Region region = location.getReferenceTarget();
		if( region != null ) {
			_regionLocationMap.remove( region );
			FAExtensions.getGarbageCollector().removeRegion( region, context );
		}
	}

	/**
	 * Returns array element region for the given index.
	 * 
	 * @param context is symbolic simulation context to be used, where the result is returned; cannot
	 *            be <code>null</code>,
	 * @param arrayElementAccessType type used to access the array element,
	 * @param arrayType type of the array,
	 * @param arrayReferenceRegion is the region for which result is returned; cannot be
	 *            <code>null</code>,
	 * @param arrayIndex index of the accessed element,
	 * @return a region which corresponds with the given index.
	 */
	public Region getArrayElementRegion( ISimulationContext context,
	                                     IModelGeneralType arrayElementAccessType,
	                                     IModelGeneralType arrayType,
	                                     ScalarRegion arrayReferenceRegion,
	                                     Value arrayIndex ) {
		Value regionValue = USimulationState.getRegionValue( context, arrayReferenceRegion );
		if( regionValue != null && arrayElementAccessType.isSimple() ) {
			FAExtensions.getSimulatorExtension().updateType( getValueType( regionValue ),
				arrayElementAccessType.getSimpleType() );
		}
		Location location = null;
		// The offset-matching shortcut is tried only for constant indices on which isTrue() is
		// false.
		if( arrayIndex instanceof IntegerConstant && !( (IntegerConstant)arrayIndex ).isTrue() ) {
			// try to resolve new index with previous arrays
			// if there is info that we use array[+-k] (k is constant) and the previous operation was accessing (array + k)
			// then we can return the same region as previously accessed (array + k)
			// note that only check against the previous operation is enough for this matter
			Value referenceValue = context.getSimulationState().getRegionValueForDereference( context,
				arrayReferenceRegion );
			if( referenceValue instanceof UnknownValue ) {
				Region matchingRegion = getMatchingArrayElementRegion( context, (UnknownValue)referenceValue,
					(IntegerConstant)arrayIndex, arrayElementAccessType );
				if( matchingRegion != null ) {
					initializeReference( context, referenceValue, matchingRegion, true );
					context.getListener().initializeReference( arrayReferenceRegion, matchingRegion );

					location = (Location)_referenceLocationMap.get( referenceValue );
				}
			}
		}

		// If no matching region was found, the reference is initialized normally.
		if( location == null ) {
			Value arrayReferenceValue = USimulationState.initializeReference( context, arrayReferenceRegion, true );
			location = (Location)_referenceLocationMap.get( arrayReferenceValue );
		}

		return location.getArrayElementRegion( context, arrayElementAccessType, arrayType, arrayIndex );
	}

	/**
	 * Sets the given region as element region for the given index in the given ArrayRegion. The
	 * given positive assertion can be easily removed at any moment (e.g. during search for a
	 * ValueMapping), unlike setArrayElementRegion( ISimulationContext, ArrayRegion, Value,
	 * Region), so it is recommended to use setArrayElementRegion( ArrayRegion, Value, Region) in
	 * case of recording element of an array during target analysis or when it is assured that no
	 * ValueMapping analysis will be required.
	 * 
	 * @param context symbolic simulation context that assertion will use; cannot be
	 *            <code>null</code>,
	 * @param arrayRegion ArrayRegion in which an element region will be set; cannot be
	 *            <code>null</code>,
	 * @param index Index to which the given element region is assigned; cannot be
	 *            <code>null</code>,
	 * @param elementRegion Region to be set as element region for the given index; if exists before
	 *            setting ScalarRegion for the same index is removed; cannot be <code>null</code>.
	 * @see #setArrayElementRegion( ArrayRegion, Value, Region)
	 */
	public void setArrayElementRegion( ISimulationContext context,
	                                   ArrayRegion arrayRegion,
	                                   Value index,
	                                   Region elementRegion ) {
		setArrayElementRegion( context, arrayRegion, index, elementRegion,
			context.getGuide().undefinedBehaviorAllowed() );
	}

	/**
	 * Sets the given region as element region for the given index in the given ArrayRegion. The
	 * given positive assertion can be easily removed at any moment (e.g. during search for a
	 * ValueMapping), unlike setArrayElementRegion( ISimulationContext, ArrayRegion, Value,
	 * Region), so it is recommended to use setArrayElementRegion( ArrayRegion, Value, Region) in
	 * case of recording element of an array during target analysis or when it is assured that no
	 * ValueMapping analysis will be required.
	 * 
	 * @param context symbolic simulation context that assertion will use; cannot be
	 *            <code>null</code>,
	 * @param arrayRegion ArrayRegion in which an element region will be set; cannot be
	 *            <code>null</code>,
	 * @param index Index to which the given element region is assigned; cannot be
	 *            <code>null</code>,
	 * @param elementRegion Region to be set as element region for the given index; if exists before
	 *            setting ScalarRegion for the same index is removed; cannot be <code>null</code>.
	 * @param bUndefinedBehaviorAllowed if true, assertion of valid index won't be done
	 * @see #setArrayElementRegion( ArrayRegion, Value, Region)
	 */
	public void setArrayElementRegion( ISimulationContext context,
	                                   ArrayRegion arrayRegion,
	                                   Value index,
	                                   Region elementRegion,
	                                   boolean bUndefinedBehaviorAllowed ) {
		super.setArrayElementRegion( arrayRegion, index, elementRegion );
		// An element that is itself an array inside an initialized array needs its own reference
		// target. That target is also marked initialized so nested accesses behave the same way.
		if( arrayRegion.areElementsInitialized() && elementRegion instanceof ScalarRegion
		    && ( (ScalarRegion)elementRegion ).getType().isArray() ) {
			// we have encountered potential reference array, we need to create its reference
			Value reference = USimulationState.initializeReference( context, (ScalarRegion)elementRegion, false );
			Region referenceRegion = context.getSimulationState().getReferenceTarget( reference );
			if( referenceRegion instanceof ArrayRegion ) {
				( (ArrayRegion)referenceRegion ).setElementsInitialized( true );
			}
		}
		// Asserts lowerBound <= index < length. If this contradicts the known inequalities, the
		// path reports an out-of-bounds access instead of failing.
		if( !bUndefinedBehaviorAllowed ) {
			RefineableGeneralType type = arrayRegion.getGeneralType();
			try {
				IntegerConstant lowerBound = type.getLowerBound();
				if( lowerBound != null ) {
					assertInequality( context,
						lowerBound,
						index,
						InequalityOperator.LESS_THAN_OR_EQUAL );
				}
				assertInequality( context,
					index,
					arrayRegion.getLength(),
					InequalityOperator.LESS_THAN );

				// Facts that use the index are re-evaluated against the narrowed bounds.
				if( index instanceof UnknownValue ) {
					Modifications modifications = new Modifications();
					notifyInequalitiesGraphUpdated( modifications, (UnknownValue)index, context );
					context.apply( modifications );
				}
			}
			catch( SymbolicSimulationException e ) {
				context.getListener().errorArrayOutOfBounds();
			}
		}
	}

	public Collection<Value> getTypedValues() {
		return _valueTypeMap.keySet();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * More facts is returned then for the super method.
	 */
	@Override
	public Collection<IFact> getAllFacts() {
		Collection<IFact> facts = super.getAllFacts();
		for( Set<IFact> typeFacts : _typeFactsMap.values() ) {
			facts.addAll( typeFacts );
		}
		return facts;
	}

	public UnaryExpressionFact createUnaryExpressionFact( UnknownValue leftHandSide,
	                                                      UnaryOperator operator,
	                                                      UnknownValue value,
	                                                      ISimulationContext context ) {
		UnaryExpressionFact result = new UnaryExpressionFact( leftHandSide, operator, value );
		registerNewFact( result );
		Modifications modifications = new Modifications();
		result.inequalitiesGraphUpdated( modifications, _inequalitiesGraph, context );
		context.apply( modifications );
		return result;
	}

	public void assertNotEquality( ISimulationContext context,
	                               UnknownValue firstOperand,
	                               Value secondOperand ) {
		Modifications modifications = new Modifications();
		assertNotEquality( context, firstOperand, secondOperand, modifications );
		context.apply( modifications );
	}

	public void assertNotEquality( ISimulationContext context,
	                               UnknownValue firstOperand,
	                               Value secondOperand,
	                               Modifications modifications ) {
		// Duplicate assertions are ignored.
		if( USimulationState.containsNotEqualAssertion( this, firstOperand, secondOperand ) ) {
			return;
		}

		// Comparing a logical value against a null-like primitive constant (false/0) just fixes
		// the value to the logical true constant, instead of recording an assertion.
		if( secondOperand instanceof PrimitiveConstant && secondOperand.mayRepresentNull() ) {
			IModelGeneralType logicalType = getLogicalType( firstOperand );
			if( logicalType != null ) {
				modifications.add( new ValueChange( firstOperand, UConstant.getLogicalConstant( logicalType, true ) ) );
				return;
			}
		}

		NotEqualAssertion result = new NotEqualAssertion( firstOperand, secondOperand );
		updateFactsByAssertion( result, modifications );

		BigInteger lowerBound = getInequalitiesGraph().getHighestLowerBound( firstOperand );
		BigInteger upperBound = getInequalitiesGraph().getLowestUpperBound( firstOperand );

		// When the excluded constant equals a current bound, the inequality is made strict.
		// Example: with x >= 3 and x != 3, this gives x > 3. Any earlier != assertion on the new
		// bound is then re-checked so the bound keeps tightening.
		if( secondOperand instanceof IntegerConstant ) {
			if( ( lowerBound != null )
			    && ( lowerBound.compareTo( ( (IntegerConstant)secondOperand ).getValue() ) == 0 ) ) {
				assertInequality( context, firstOperand, secondOperand,
					InequalityOperator.GREATER_THAN );
				checkNotEqualAssertion( context, firstOperand,
					getInequalitiesGraph().getHighestLowerBound( firstOperand ),
					InequalityOperator.GREATER_THAN );
			}
			else if( ( upperBound != null )
			         && ( upperBound.compareTo( ( (IntegerConstant)secondOperand ).getValue() ) == 0 ) ) {
				assertInequality( context, firstOperand, secondOperand,
					InequalityOperator.LESS_THAN );
				checkNotEqualAssertion( context, firstOperand,
					getInequalitiesGraph().getLowestUpperBound( firstOperand ),
					InequalityOperator.LESS_THAN );
			}
			else {
				registerNewFact( result );
			}
		}
		else {
			registerNewFact( result );
		}
	}

	public void checkNotEqualAssertion( ISimulationContext context,
	                                    UnknownValue value,
	                                    BigInteger bound,
	                                    InequalityOperator operator ) {
		// Each matching NotEqualAssertion turns into a strict inequality, which can move the bound
		// again.
		for( IFact fact : getFacts( value ) ) {
			if( fact instanceof NotEqualAssertion ) {
				Value secondOperand = ( (NotEqualAssertion)fact ).getSecondOperand();
				if( ( secondOperand instanceof IntegerConstant ) && ( bound != null )
				    && ( bound.compareTo( ( (IntegerConstant)secondOperand ).getValue() ) == 0 ) ) {
					assertInequality( context, value, secondOperand, operator );
				}
			}
		}
	}

	/**
	 * For a given unknown value {@code unknownValue} this method notify all facts which was created
	 * with use of it that the graph of inequalities could changed.
	 * 
	 * @param unknownValue to notify about graph changes.
	 */
	public final void notifyInequalitiesGraphUpdated( Modifications modifications,
	                                                  UnknownValue unknownValue,
	                                                  ISimulationContext context ) {
		notifyInequalitiesGraphUpdated( modifications, getFacts( unknownValue ), context );
	}

	/**
	 * For a given facts collection this method notify each fact that the graph of inequalities
	 * could changed.
	 * 
	 * @param facts facts to notify about graph changes.
	 */
	public final void notifyInequalitiesGraphUpdated( Modifications modifications,
	                                                  Collection<IFact> facts,
	                                                  ISimulationContext context ) {
		for( IFact fact : facts ) {
			fact.inequalitiesGraphUpdated( modifications, _inequalitiesGraph, context );
		}
		context.getListener().inequalitiesGraphUpdated();
	}

	public InstanceofExpressionFact createInstanceofExpressionFact( UnknownValue leftHandSide,
	                                                                UnknownValue operand,
	                                                                IModelGeneralType referenceType ) {
		InstanceofExpressionFact result = new InstanceofExpressionFact( leftHandSide, operand,
			referenceType );
		registerNewFact( result );
		_typeFactsMap.add( getReferenceTargetType( operand ), result );
		return result;
	}

	public BooleanCastExpressionFact createBooleanCastExpressionFact( UnknownValue leftHandSide,
	                                                                  UnknownValue operand,
	                                                                  IModelGeneralType typeOperand ) {
		BooleanCastExpressionFact result = new BooleanCastExpressionFact( leftHandSide, operand,
			typeOperand );
		registerNewFact( result );
		return result;
	}

	public PrimitiveCastExpressionFact createPrimitiveCastExpressionFact( ISimulationContext context,
	                                                                      UnknownValue leftHandSide,
	                                                                      UnknownValue operand,
	                                                                      IModelGeneralType sourceType,
	                                                                      IModelGeneralType targetType ) {

		PrimitiveCastExpressionFact result = new PrimitiveCastExpressionFact( leftHandSide, operand,
			sourceType, targetType );
		// The fact count tells whether registerNewFact really added the fact or merged it into an
		// equal existing fact. Derived facts are added only in the first case.
		int noOfFacts = getAllFacts().size();
		registerNewFact( result );
		if( !UModelGeneralType.isFloatingPointType( sourceType )
		    && !UModelGeneralType.isFloatingPointType( targetType ) ) {
			// Widening, or a signedness change at the same width, is reversible, so a reverse cast
			// fact is recorded as well.
			if( targetType.getSize() > sourceType.getSize()
			    || ( targetType.getSize() == sourceType.getSize() && ( UModelGeneralType.isUnsigned( sourceType ) != UModelGeneralType.isUnsigned( targetType ) ) ) ) {
				if( getAllFacts().size() == noOfFacts + 1 ) {
					PrimitiveCastExpressionFact reverseFact = new PrimitiveCastExpressionFact(
						operand, leftHandSide, targetType, sourceType );
					registerNewFact( reverseFact );
				}

				// When the source has a non-negative lower bound, that bound still holds after
				// widening or after a signed-to-unsigned cast.
				if( targetType.getSize() > sourceType.getSize()
				    || ( targetType.getSize() == sourceType.getSize()
				         && !UModelGeneralType.isUnsigned( sourceType ) && UModelGeneralType.isUnsigned( targetType ) ) ) {
					BigInteger i = _inequalitiesGraph.getHighestLowerBound( operand );
					// intValue() truncates, so a very large bound can pass or fail this check
					// wrongly.
					if( i != null && i.intValue() >= 0 ) {
						_inequalitiesGraph.assertInequality( context,
							result.getLeftHandSide(),
							IntegerConstant.get( targetType, i ),
							InequalityOperator.GREATER_THAN_OR_EQUAL );
					}
				}
			}
		}

		// For a narrowing cast, the result is tied to the operand only when the operand's bound
		// lies inside the target range. Example: a byte cast of x >= 5 gives result <= x.
		if( targetType.getSize() < sourceType.getSize()
		    && !UModelGeneralType.isFloatingPointType( sourceType )
		    && !UModelGeneralType.isFloatingPointType( targetType ) ) {
			TypeRange range = new TypeRange( targetType );

			BigInteger highestLowerBound = _inequalitiesGraph.getHighestLowerBound( operand );
			if( highestLowerBound != null && highestLowerBound.compareTo( range.getMin() ) >= 0
			    && highestLowerBound.compareTo( range.getMax() ) <= 0 ) {
				_inequalitiesGraph.assertInequality( context,
					result.getLeftHandSide(),
					operand,
					InequalityOperator.LESS_THAN_OR_EQUAL );
			}

			BigInteger lowestUpperBound = _inequalitiesGraph.getLowestUpperBound( operand );
			if( lowestUpperBound != null && lowestUpperBound.compareTo( range.getMax() ) <= 0
			    && lowestUpperBound.compareTo( range.getMin() ) >= 0 ) {
				_inequalitiesGraph.assertInequality( context,
					result.getLeftHandSide(),
					operand,
					InequalityOperator.GREATER_THAN_OR_EQUAL );
			}
		}

		if( getAllFacts().size() == noOfFacts + 1 ) {
			if( !UModelGeneralType.isFloatingPointType( sourceType )
			    && UModelGeneralType.isFloatingPointType( targetType ) ) {
				// A copy is iterated because registerNewFact may change the operand's fact set.
				// Not-equal constraints carry over to an int-to-floating cast.
				for( IFact fact : new ArrayList<IFact>( getFacts( operand ) ) ) {
					if( fact instanceof NotEqualAssertion ) {
						NotEqualAssertion assertion = new NotEqualAssertion( leftHandSide,
							( (NotEqualAssertion)fact ).getSecondOperand() );
						registerNewFact( assertion );
					}
				}
			}
		}

		return result;
	}

	public BinaryExpressionFact createBinaryExpressionFact( UnknownValue leftHandSide,
	                                                        BinaryExpression expression ) {
		BinaryExpressionFact result = new BinaryExpressionFact( leftHandSide, expression );
		registerNewFact( result );
		return result;
	}

	public NAryExpressionFact createNAryExpressionFact( UnknownValue leftHandSide,
	                                                    NAryExpression expression ) {
		NAryExpressionFact result = new NAryExpressionFact( leftHandSide, expression );
		registerNewFact( result );
		return result;
	}

	public SpecialEqualityFact createSpecialEqualityFact( UnknownValue lhsAndOperand,
	                                                      boolean equals,
	                                                      UnknownValue anotherOperand,
	                                                      IModelGeneralType lhsType ) {
		SpecialEqualityFact newFact = new SpecialEqualityFact( lhsAndOperand, equals,
			anotherOperand );
		newFact.setLhsType( lhsType );

		registerNewFact( newFact );
		return newFact;
	}

	public UnknownDependencyInLoop createUnknownDependencyInLoop( UnknownValue leftHandSide,
	                                                              UnknownValue rightHandSide ) {
		UnknownDependencyInLoop result = new UnknownDependencyInLoop( leftHandSide, rightHandSide );
		registerNewFact( result );
		return result;
	}

	public final InequalitiesGraph getInequalitiesGraph() {
		return _inequalitiesGraph;
	}

	/**
	 * Asserts an inequality relation between two symbolic values and notifies listener if any.
	 * 
	 * @param context symbolic simulation context; cannot be <code>null</code>,
	 * @param first first operand of the inequality,
	 * @param second second operand of the inequality,
	 * @param operator operator of the inequality; cannot be <code>null</code>.
	 */
	public void assertInequality( ISimulationContext context,
	                              Value first,
	                              Value second,
	                              InequalityOperator operator ) {
		_inequalitiesGraph.assertInequality( context, first, second, operator );
		context.getListener().assertionFound( first, operator, second );
	}

	/**
	 * Gets the simple lvalue table as a modifiable table.
	 */
	public final IModifiableSimpleLValueTable getModifiableSimpleLValueTable() {
		return (IModifiableSimpleLValueTable)getSimpleLValueTable();
	}

	/**
	 * Gets simulation state that has the same regions and contains clones of data structures.
	 * 
	 * @param clones map used to contains all cloned object; new objects are cloned for each
	 *            referenced cloneable object that is not defined in the given map.
	 */
	@Override
	@SuppressWarnings( {
		"unchecked",
		"rawtypes" } )
	public SimulationState deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
		// super.clone() is shallow, so each mutable map is rebuilt below. Registering the clone
		// first lets cyclic references resolve to it.
		SimulationState clone = (SimulationState)super.clone();
		clones.put( this, clone );

		UDeepCloning.ElementCloner<Value> valueCloner = new UDeepCloning.ElementCloner<Value>();
		UDeepCloning.ElementCloner<ILocation> locationCloner = new UDeepCloning.ElementCloner<ILocation>() {

			@Override
			public ILocation cloneElement( IdentityHashMap clonesCache, ILocation source )
			                                                                             throws CloneNotSupportedException {
				// Only Location instances are deep-cloned; other ILocation implementations are
				// shared between the original and the clone.
				return ( source instanceof Location )
				                                     ? (ILocation)UDeepCloning.getClone( clonesCache,
				                                                                         (IDeepCloneable)source )
				                                     : source;
			}
		};
		UDeepCloning.ElementDeepCloner<RefineableGeneralType> refineableGeneralTypeCloner = new UDeepCloning.ElementDeepCloner<RefineableGeneralType>();

		clone._referenceLocationMap = BidirectionalMap11.createMapForHostingNElements( _referenceLocationMap.size() + 3 );
		UDeepCloning.cloneEntries( clones, _referenceLocationMap, clone._referenceLocationMap,
			valueCloner, locationCloner );

		clone._regionLocationMap = UCollection.createLinkedHashMap( _regionLocationMap.size() );
		UDeepCloning.cloneEntries( clones, _regionLocationMap, clone._regionLocationMap,
			Region.CLONER, locationCloner );

		clone._regionTypeLocationMap = UCollection.createLinkedHashMap( _regionTypeLocationMap.size() );
		UDeepCloning.cloneEntries( clones, _regionTypeLocationMap, clone._regionTypeLocationMap,
			refineableGeneralTypeCloner, locationCloner );

		clone._subRegionBindingMap = UDeepCloning.getClone( clones,
			_subRegionBindingMap );

		clone._indexArraysMap = UDeepCloning.cloneMultiMap( clones, _indexArraysMap, 3,
			HashCollectionFactory.INSTANCE, UnknownValue.UNKNOWN_VALUE_CLONER );

		clone._valueFactsMap = UDeepCloning.cloneMultiMap( clones, _valueFactsMap, 3,
			LinkedHashCollectionFactory.INSTANCE, UnknownValue.UNKNOWN_VALUE_CLONER );

		clone._typeFactsMap = UDeepCloning.cloneMultiMap( clones, _typeFactsMap, 3,
			HashCollectionFactory.INSTANCE, refineableGeneralTypeCloner );

		clone._regionValueMap = new BidirectionalMapN1<Region, Value>(
			new LinkedHashMap(
				UCollection.getInitialMapCapacityForHoldingNElements( _regionValueMap.size() + 3 ) ),
			new LinkedMultiMap() );
		UDeepCloning.cloneEntries( clones, _regionValueMap, clone._regionValueMap, Region.CLONER,
			valueCloner );

		clone._valueTypeMap = BidirectionalMap11.createMapForHostingNElements( _valueTypeMap.size() + 3 );
		UDeepCloning.cloneEntries( clones, _valueTypeMap, clone._valueTypeMap, valueCloner,
			refineableGeneralTypeCloner );

		clone._collectionRegionSizeValueMap = UCollection.createLinkedHashMap( _collectionRegionSizeValueMap.size() );
		UDeepCloning.cloneEntries( clones, _collectionRegionSizeValueMap,
			clone._collectionRegionSizeValueMap, Region.CLONER, valueCloner );

		clone._inequalitiesGraph = UDeepCloning.getClone( clones,
			_inequalitiesGraph );

		clone._regionsInfo = new ArrayList<RegionInfo>();
		for( RegionInfo regNameInfo : _regionsInfo ) {
			RegionInfo clonedItem = UDeepCloning.getClone( clones, regNameInfo );
			clone._regionsInfo.add( clonedItem );
		}

		// The set is copied shallowly, so its UnknownValue elements are shared with the original.
		clone._valuesCreatedOnlyWithConstructors = new LinkedHashSet<UnknownValue>( _valuesCreatedOnlyWithConstructors );

		return clone;
	}

	/**
	 * Gets type facts which are related to the given type.
	 * 
	 * @param type RefineableGeneralType for which type facts are returned; cannot be
	 *            <code>null</code>.
	 * @return type facts, which are related to the given type. Can be empty, but can't be
	 *         <code>null</code>.
	 */
	public Set<IFact> getTypeFacts( RefineableGeneralType type ) {
		Set<IFact> set = _typeFactsMap.get( type );
		if( set == null ) {
			return Collections.emptySet();
		}
		return set;
	}

	/**
	 * Gets value-type map.
	 * 
	 * @return bidirectional map projects types (RefineableGeneralType objects) on Values and vice
	 *         versa; cannot be <code>null</code>.
	 */
	public final IBidirectionalMap11<Value, RefineableGeneralType> getValueTypeMap() {
		return _valueTypeMap;
	}

	public final Set<Region> getRegionsStoringValue( Value value ) {
		return getRegionValueMap().getKeys( value );
	}

	@Override
	public void registerNewFact( IFact fact ) {
		// Dependencies that are equal to an existing one are not stored again. The new fact is
		// pointed at the existing left-hand side and then dropped.
		if( fact instanceof AbstractDependency ) {
			AbstractDependency dep = (AbstractDependency)fact;
			AbstractDependency equalDep = UFormula.findEqualFacts( this, dep );
			if( equalDep != null ) {
				dep.setLeftHandSide( equalDep.getLeftHandSide() );
				return;
			}
		}
		super.registerNewFact( fact );
	}

	@Override
	protected void initialize() {
		super.initialize();
		initializeSimulationState();
	}

	@Override
	protected ILocation createLocation( Region referenceTarget, Value referenceValue ) {
		return new Location( referenceTarget, referenceValue, this );
	}

	/**
	 * Removes the given fact from the state.
	 * 
	 * @param fact fact to be removed,
	 * @param modifications modifications collected during the removal,
	 * @param context symbolic simulation context.
	 */
	static void removeFact( IFact fact, Modifications modifications, ISimulationContext context ) {
		FAExtensions.getGarbageCollector().removeFact( fact, modifications, context );
	}

	final MultiMap<UnknownValue, IFact> getValueFactsMap() {
		return _valueFactsMap;
	}

	final MultiMap<RefineableGeneralType, IFact> getTypeFactsMap() {
		return _typeFactsMap;
	}

	final IBidirectionalMapN1<Region, Value> getRegionValueMap() {
		return _regionValueMap;
	}

	final Map<RefineableGeneralType, ILocation> getRegionTypeLocationMap() {
		return _regionTypeLocationMap;
	}

	final Map<Region, ILocation> getRegionLocationMap() {
		return _regionLocationMap;
	}

	final IBidirectionalMap11<Value, ILocation> getReferenceLocationMap() {
		return _referenceLocationMap;
	}

	/**
	 * Gets the map of collection region size values.
	 */
	public final Map<Region, Value> getCollectionRegionSizeValueMap() {
		return _collectionRegionSizeValueMap;
	}

	private IModelGeneralType getLogicalType( UnknownValue value ) {
		for( IFact fact : getFacts( value ) ) {
			if( fact instanceof Formula ) {
				Formula formula = (Formula)fact;
				Operator operator = formula.getOperator();
				if( UOperator.isAnyOf( operator, _OPERATORS_WITH_LOGICAL_LHS )
				    && formula.getLeftHandSide().equals( value ) ) {
					return formula.getLhsType();
				}
			}
		}
		return null;
	}

	private void updateFactsByAssertion( final NotEqualAssertion assertion,
	                                     Modifications modifications ) {
		// Deferred until the modifications are applied. Facts that report they became redundant
		// under the new assertion are removed.
		modifications.add( new IModification() {

			@Override
			public void apply( final ISimulationContext context, final Modifications modifications ) {
				assertion.visitValues( new IUnknownValueVisitor() {

					@Override
					public void visitUnknownValue( UnknownValue value ) {
						// A snapshot is taken because removeFact changes the set being walked.
						IFact[] facts = getFacts( value ).toArray( IFact.EMPTY );
						for( IFact fact : facts ) {
							if( fact.assertionsUpdated( modifications, assertion,
								SimulationState.this ) ) {
								removeFact( fact, modifications, context );
							}
						}
					}
				} );
			}
		} );
	}

	/**
	 * Records the location for the reference and drops any type entry for it, so after this call
	 * the value's type must come from its Location rather than from the value-type map.
	 */
	private ReferenceInitialization initializeReference0( Value referenceValue,
	                                                      Region referenceTarget ) {
		createLocationForReference( referenceValue, referenceTarget );
		// A referenced value's type is taken from its Location; keeping a stale entry here would
		// make getReferenceTargetType return it first and shadow the location's type.
		_valueTypeMap.remove( referenceValue );
		return new ReferenceInitialization( referenceValue );
	}

	private void initializeSimulationState() {
		_inequalitiesGraph = new InequalitiesGraph();
		_valueFactsMap = new LinkedMultiMap<UnknownValue, IFact>();
		_valueTypeMap = new BidirectionalMap11<Value, RefineableGeneralType>();
		_typeFactsMap = new MultiMap<RefineableGeneralType, IFact>();
		_regionsInfo = new ArrayList<RegionInfo>();
		_valuesCreatedOnlyWithConstructors = new LinkedHashSet<UnknownValue>();
	}

	/* 
	 * Multiple region information can be stored on single path element, because instruction can
	 * reference multiple regions (eg. a = b = c will store information 3 regions a, b, c on single 
	 * path element)
	 */
	private RegionInfo getOrCreateRegionInfo( FlowPath path ) {
		IFlowPathElementPointer lastElPointer = path.getLastElementPointer();
		int pathIndex = path.getSize();

		// The search runs from the newest entry, because the matching info for the current path
		// element is almost always the last one.
		for( int i = _regionsInfo.size() - 1; i >= 0; i-- ) {
			RegionInfo regInfo = _regionsInfo.get( i );
			if( regInfo.getFlowPathElementPointer().equals( lastElPointer )
			    && ( regInfo.getPathElementIndex() == pathIndex ) ) {
				return regInfo;
			}
		}

		RegionInfo newRegionInfo = new RegionInfo( lastElPointer, pathIndex );
		_regionsInfo.add( newRegionInfo );
		return newRegionInfo;
	}

	public void saveRegNameOnPathElement( Region region, String name, FlowPath path ) {
		RegionInfo regNamesInfo = getOrCreateRegionInfo( path );
		regNamesInfo.putRegionNames( region, name );
	}
	
	public void savePropagation( Region source, Region target, FlowPath path ) {
		RegionInfo regNamesInfo = getOrCreateRegionInfo( path );
		regNamesInfo.putRegionPropagations( source, target );
	}

	public void setTrackVariableMessageIndex( FlowPath path, int trackedVariableMessageIndex ) {
		RegionInfo regNamesInfo = getOrCreateRegionInfo( path );
		regNamesInfo.setTrackedVariableMessageIndex( trackedVariableMessageIndex );
	}

	/**
	 * Returns a copy, so callers cannot change the internal list.
	 */
	public List<RegionInfo> getRegionsInfo() {
		return new ArrayList<RegionInfo>( _regionsInfo );
	}

	/**
	 * The most recently saved name wins; returns null if the region was never named.
	 */
	public String findLastSavedName( Region region ) {
		for( int i = _regionsInfo.size() - 1; i >= 0; i-- ) {
			RegionInfo regInfo = _regionsInfo.get( i );
			String sName = regInfo.getName( region );
			if( sName != null ) {
				return sName;
			}
		}
		return null;
	}

	/**
	 * Returns the live set; changes made by the caller affect this state.
	 */
	public Set<UnknownValue> getValuesCreatedOnlyWithConstructor() {
		return _valuesCreatedOnlyWithConstructors;
	}

	public void addValueCreatedOnlyWithConstructor( Value value ) {
		if( value instanceof UnknownValue )
			_valuesCreatedOnlyWithConstructors.add( (UnknownValue)value );
	}

	/**
	 * Bit set of operator ids whose result is a logical value: equality, inequality and NOT.
	 */
	private static final BigInteger _OPERATORS_WITH_LOGICAL_LHS = UOperator.EQUAL_NOT_EQUAL.or(
		InequalityOperator.getIds() ).or( UOperator.NOT );

}
