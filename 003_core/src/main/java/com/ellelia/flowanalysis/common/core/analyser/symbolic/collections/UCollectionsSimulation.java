/*
 * Static helpers for the collection processors that read, create and shift tracked collection
 * sizes in the path simulation state. getOrCreateCollectionSizeValue makes sure a region has a
 * size by storing an unknown value if needed. getDecreasedCollectionSize subtracts a difference
 * from a size, either exactly for integer constants or by shifting the known bounds of an unknown
 * value. A negative difference grows the size, which is how the increase processors reuse it.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.math.BigInteger;

public final class UCollectionsSimulation {
	/**
	 * The private constructor means the class is only used through its static methods.
	 */
	private UCollectionsSimulation() {
	}

	/**
	 * Returns the collection size value stored in the simulation state, or
	 * creates an unknown value, sets it in the simulation state and returns it
	 * when none is stored yet.
	 */
	public static Value getOrCreateCollectionSizeValue(Region collectionRegion, ISimulationContext context, IModelGeneralType returnedRegionType) {
		PathSimulationState simulationState = context.getSimulationState();
		Value collectionSize = simulationState.getCollectionSize(collectionRegion);
		if (collectionSize == null) {
			// Storing the new unknown value ties later reads of this region to the same value.
			collectionSize = context.getSimulationState().createUnknownValue();
			simulationState.setCollectionSize(collectionRegion, collectionSize, context);
		}
		return collectionSize;
	}

	/**
	 * Simulates collection size decreasing
	 */
	public static Value getDecreasedCollectionSize(ISimulationContext context, Value oldCollectionSize, BigInteger sizeDifference) {
		// The result is the old size minus sizeDifference, so passing -1 adds one element.
		PathSimulationState simulationState = context.getSimulationState();
		Value changedCollectionSize = null;
		// Constant sizes are shifted exactly and keep their type: 4 minus 1 gives 3, and 4 minus
		// -2 gives 6.
		if (oldCollectionSize instanceof IntegerConstant) {
			changedCollectionSize = IntegerConstant.get(((IntegerConstant) oldCollectionSize).getType(), ((IntegerConstant) oldCollectionSize).getValue().subtract(sizeDifference));
		} else if (oldCollectionSize instanceof UnknownValue) {
			changedCollectionSize = simulationState.createUnknownValue();

			// Each known bound is shifted by the same difference: with an old size of at most 10
			// and at least 2, a difference of 2 gives a new size of at most 8 and at least 0.
			BigInteger oldLowestUpperBound = simulationState.getInequalitiesGraph().getLowestUpperBound((UnknownValue) oldCollectionSize);
			if (oldLowestUpperBound != null) {
				IntegerConstant newLowestUpperBound = UConstant.get(oldLowestUpperBound.subtract(sizeDifference), context.getLanguageDialect());
				simulationState.assertInequality(context, changedCollectionSize, newLowestUpperBound, InequalityOperator.LESS_THAN_OR_EQUAL);
			}
			BigInteger oldHighestLowerBound = simulationState.getInequalitiesGraph().getHighestLowerBound((UnknownValue) oldCollectionSize);
			if (oldHighestLowerBound != null) {
				IntegerConstant newHighestLowerBound = UConstant.get(oldHighestLowerBound.subtract(sizeDifference), context.getLanguageDialect());
				simulationState.assertInequality(context, changedCollectionSize, newHighestLowerBound, InequalityOperator.GREATER_THAN_OR_EQUAL);
			}
		}
		// Null for any size that is neither an integer constant nor an unknown value.
		return changedCollectionSize;
	}
}
