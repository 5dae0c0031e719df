/*
 * Holds the symbolic memory of a simulation: which value each region holds, where reference values
 * point, how regions nest as fields and array elements, known collection sizes, and facts about
 * unknown values. Region-to-value is many-to-one with reverse lookup. Reference value to location
 * is one-to-one, and a second map from target region to location makes getReference the inverse of
 * getReferenceTarget. createReference and createLocationForReference keep both maps in step, while
 * a subclass builds each location. Facts are indexed under every unknown value they mention, so
 * isNotNullBecauseOfReferenceTarget can follow plus and minus relations between values.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMapN1;
import com.ellelia.flowanalysis.common.util.collections.LinkedValuesMultiMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSimulationState {

	/**
	 * Many regions may share one value; getKeys gives the reverse lookup, and regions keep
	 * insertion order.
	 */
	protected IBidirectionalMapN1<Region, Value> _regionValueMap = null;
	/**
	 * One-to-one, so getKey can map a location back to its single reference value.
	 */
	protected IBidirectionalMap11<Value, ILocation> _referenceLocationMap = null;
	/**
	 * Maps a target region to the location of the reference pointing at it; getReference reads it.
	 */
	protected Map<Region, ILocation> _regionLocationMap = null;
	protected Map<RefineableGeneralType, ILocation> _regionTypeLocationMap = null;

	protected SubRegionBindingMap _subRegionBindingMap = null;
	/**
	 * Maps unknown index values to the arrays they index; filled by setArrayElementRegion.
	 */
	protected MultiMap<UnknownValue, ArrayRegion> _indexArraysMap = null;
	/**
	 * Lists each fact under every unknown value it mentions; filled by registerNewFact.
	 */
	protected MultiMap<UnknownValue, IFact> _valueFactsMap = null;

	protected Map<Region, Value> _collectionRegionSizeValueMap = null;

	protected AbstractSimulationState() {
		initialize();
	}

	/**
	 * Replaces these maps with fresh empty ones, using insertion-ordered maps where order is
	 * visible to callers.
	 */
	protected void initialize() {
		_regionValueMap = new BidirectionalMapN1<Region, Value>(new LinkedHashMap<Region, Value>(),
				new LinkedValuesMultiMap<Value, Region>());
		_referenceLocationMap = new BidirectionalMap11<Value, ILocation>();
		_regionLocationMap = new LinkedHashMap<Region, ILocation>();
		_regionTypeLocationMap = new LinkedHashMap<RefineableGeneralType, ILocation>();
		_subRegionBindingMap = new SubRegionBindingMap();
		_indexArraysMap = new MultiMap<UnknownValue, ArrayRegion>();
		_collectionRegionSizeValueMap = new LinkedHashMap<Region, Value>();
	}

	public abstract ISimpleLValueTable getSimpleLValueTable();

	/*
	 * Methods operating on regions
	 */

	/**
	 * @return the current value of a given region
	 * @param region the region for which to get the value
	 */
	public Value getValue(Region region) {
		return _regionValueMap.get(region);
	}

	/**
	 * Get all regions that reference given value
	 */
	public Collection<Region> getReferringRegions(Value value) {
		return _regionValueMap.getKeys(value);
	}

	/**
	 * @return all regions that hold values, are bound as sub-regions, are reference targets
	 *         or are bound to simple l-values
	 */
	public Collection<Region> getRegions() {
		// The set drops regions that appear in several sources. It keeps first-seen order, with
		// value-holding regions listed first.
		final Set<Region> result = new LinkedHashSet<Region>(_regionValueMap.keySet());
		_subRegionBindingMap.collectRegions(result);
		result.addAll(_regionLocationMap.keySet());
		getSimpleLValueTable().visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {

			@Override
			public void visit(ISimpleLValue variable, Region region) {
				result.add(region);
			}
		});
		return result;
	}

	public Value getCollectionSize(Region region) {
		return _collectionRegionSizeValueMap.get(region);
	}

	public void setCollectionSize(Region region, Value value, ISimulationContext context) {
		// Replaces any earlier size for the region before constraining the new one.
		_collectionRegionSizeValueMap.put(region, value);
		NumericConstant zero = UConstant.getZero(UConstant.getIntegerType(context.getLanguageDialect()));
		// Records on the context's simulation state that zero of the dialect's integer type is at
		// most the size, so the size cannot be negative.
		context.getSimulationState().assertInequality(context, zero, value,
				InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT);
	}

	public Value removeCollectionSize(Region region) {
		return _collectionRegionSizeValueMap.remove(region);
	}

	public Value createReference(Region referenceTarget) {
		// Reuses an existing reference, so repeated calls for the same target return the same
		// value.
		Value referenceValue = getReference(referenceTarget);
		if (referenceValue != null)
			return referenceValue;
		referenceValue = createUnknownValue();
		createLocationForReference(referenceValue, referenceTarget);
		return referenceValue;
	}

	public final void createLocationForReference(Value referenceValue, Region referenceTarget) {
		ILocation location = createLocation(referenceTarget, referenceValue);
		_referenceLocationMap.put(referenceValue, location);
		// With a null target, the value still gets a location, but getReference cannot reach it
		// because no region entry exists.
		if (referenceTarget != null) {
			_regionLocationMap.put(referenceTarget, location);
		}
	}

	protected abstract ILocation createLocation(Region referenceTarget, Value referenceValue);

	public Set<SubRegionBinding> getSubRegionBindings(Region region) {
		Set<SubRegionBinding> result = _subRegionBindingMap.getSubRegionBindings(region);
		// When nothing is bound, the returned empty set is new and not stored.
		return result == null ? new LinkedHashSet<SubRegionBinding>() : result;
	}

	public void setFieldRegion(StructureRegion parentRegion, IModelField modelField, Region fieldRegion) {
		_subRegionBindingMap.setFieldRegion(parentRegion, modelField, fieldRegion);
	}

	public void setArrayElementRegion(ArrayRegion arrayRegion, Value index, Region elementRegion) {
		_subRegionBindingMap.setArrayElementRegion(arrayRegion, index, elementRegion);
		// Only unknown indices are recorded, so getArraysForIndex never sees constant indices.
		if (index instanceof UnknownValue) {
			_indexArraysMap.add((UnknownValue) index, arrayRegion);
		}
	}

	public void setValue(Region region, Value value) {
		// A constant written into a primitive scalar region is converted to that region's type.
		// Other primitive constants are cast to their own type.
		if (value instanceof PrimitiveConstant && region instanceof ScalarRegion
				&& ((ScalarRegion) region).getType().isPrimitive()) {
			PrimitiveConstant constant = (PrimitiveConstant) value;
			value = constant.cast(((ScalarRegion) region).getType());
		} else if (value instanceof PrimitiveConstant) {
			PrimitiveConstant constant = (PrimitiveConstant) value;
			value = constant.cast(constant.getType());
		}
		_regionValueMap.put(region, value);
	}

	/*
	 * Methods operating on reference values
	 */

	/**
	 * @return the reference (pointer) to the specified target region
	 */
	public Value getReference(Region referenceTargetRegion) {
		// Two steps: target region to location, then location back to its value through the
		// one-to-one map.
		ILocation location = _regionLocationMap.get(referenceTargetRegion);
		if (location == null) {
			return null;
		}
		return _referenceLocationMap.getKey(location);
	}

	/**
	 * @return the region that is referenced (pointed to) by the given reference value.
	 *         Returns <code>null</code> if the given value has no location under the current state.
	 */
	public Region getReferenceTarget(Value reference) {
		ILocation location = _referenceLocationMap.get(reference);
		if (location == null) {
			return null;
		}
		return location.getReferenceTarget();
	}

	public boolean isNotNullBecauseOfReferenceTarget(Value reference) {
		if (hasReferenceTarget(reference)) {
			return true;
		}
		if (!(reference instanceof UnknownValue)) {
			return false;
		}
		// A value held by any primitive scalar region is a number, not a reference, so it is not
		// treated as non-null.
		for (Region region : _regionValueMap.getKeys(reference)) {
			if (region instanceof ScalarRegion && ((ScalarRegion) region).getType().isPrimitive())
				return false;
		}
		Set<UnknownValue> visitedValues = new HashSet<UnknownValue>();
		// Seeding the visited set with the start value stops the recursion from looping back to
		// it.
		visitedValues.add((UnknownValue) reference);
		return isNotNullBecauseOfReferenceTarget((UnknownValue) reference, visitedValues);
	}

	private boolean isNotNullBecauseOfReferenceTarget(UnknownValue value, Set<UnknownValue> visitedValues) {
		if (!_valueFactsMap.containsKey(value)) {
			return false;
		}
		for (IFact fact : _valueFactsMap.get(value)) {
			if (!(fact instanceof BinaryExpressionFact)) {
				continue;
			}
			BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;
			// Only plus or minus facts count. A value mentioned in such a fact whose operand has a
			// location is judged not null.
			if (!UOperator.isAnyOf(binaryFact.getOperator(), UOperator.PLUS_MINUS)) {
				continue;
			}
			for (Value val : binaryFact.getExpression().getOperands()) {
				if (val instanceof UnknownValue) {
					UnknownValue unknownVal = (UnknownValue) val;
					// Operands already visited are skipped, which ends cycles between mutually
					// related values.
					if (!visitedValues.add(unknownVal)) {
						continue;
					}

					// Recursion follows plus and minus relations transitively, e.g. from a value
					// to an operand to that operand's operand.
					if (_referenceLocationMap.containsKey(unknownVal)
							|| isNotNullBecauseOfReferenceTarget(unknownVal, visitedValues)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean hasReferenceTarget(Value reference) {
		return _referenceLocationMap.containsKey(reference);
	}

	public Set<ArrayRegion> getArraysForIndex(UnknownValue index) {
		// Returns an immutable empty set when the index was never used for any array.
		Set<ArrayRegion> regions = _indexArraysMap.get(index);
		if (regions == null) {
			return Collections.emptySet();
		} else {
			return regions;
		}
	}

	final MultiMap<UnknownValue, ArrayRegion> getIndexArraysMap() {
		return _indexArraysMap;
	}

	/**
	 * @return all values registered in this state that are used as references under the current state.
	 */
	public final Collection<Value> getAllReferences() {
		// A read-only view over the reference map's keys.
		return Collections.unmodifiableCollection(_referenceLocationMap.keySet());
	}

	public ArrayRegion createArrayRegion(RefineableGeneralType type) {
		final ArrayRegion result;
		result = new ArrayRegion(null, type, this);
		// Array regions are registered as facts, so their unknown values get indexed. Scalar and
		// structure regions are not registered.
		registerNewFact(result);
		return result;
	}

	public ArrayRegion createArrayRegion(ISimulationContext context, IModelGeneralType type, boolean bIsDefined,
			Value[] lengths) {
		final ArrayRegion result;
		result = new ArrayRegion(context, type, bIsDefined, lengths);
		registerNewFact(result);
		return result;
	}

	public ArrayRegion createArrayRegion(ISimulationContext context, IModelGeneralType type, boolean bIsDefined) {
		final ArrayRegion result;
		result = new ArrayRegion(context, type, bIsDefined, this);
		registerNewFact(result);
		return result;
	}

	public ScalarRegion createScalarRegion(IModelGeneralType type) {
		final ScalarRegion result;
		result = new ScalarRegion(type);
		return result;
	}

	public StructureRegion createStructureRegion(RefineableGeneralType type) {
		final StructureRegion result;
		result = new StructureRegion(type);
		return result;
	}

	public StructureRegion createStructureRegion(IModelGeneralType generalType, IModelType type, boolean isDefined) {
		final StructureRegion result;
		result = new StructureRegion(generalType, type, isDefined);
		return result;
	}

	public UnknownValue createUnknownValue() {
		return new UnknownValue();
	}

	public void registerNewFact(final IFact fact) {
		fact.visitValues(new IUnknownValueVisitor() {

			@Override
			public void visitUnknownValue(UnknownValue value) {
				// A fact mentioning two unknown values is listed under both.
				_valueFactsMap.add(value, fact);
			}
		});
	}

	public Collection<IFact> getFacts(UnknownValue value) {
		Collection<IFact> facts = _valueFactsMap.get(value);
		if (facts == null) {
			return Collections.emptySet();
		}
		return facts;
	}

	public Collection<IFact> getAllFacts() {
		// The hash set removes facts listed under several values; insertion order is not kept.
		Collection<IFact> facts = new HashSet<IFact>();
		for (Set<IFact> valueFacts : _valueFactsMap.values()) {
			facts.addAll(valueFacts);
		}
		return facts;
	}
}
