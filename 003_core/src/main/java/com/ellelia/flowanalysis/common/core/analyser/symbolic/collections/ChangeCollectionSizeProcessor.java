/*
 * Keeps the tracked size of the collection that a modelled call acts on up to date. process
 * resolves the root reference target of the call's target object, reads that region's stored size
 * and asks getChangedCollectionSizeValue for the new size. Subclasses choose the direction through
 * shouldIncreaseCollectionSize. If no size is stored, or the change cannot be worked out, the size
 * is replaced by a fresh unknown value. process always returns null as its assignment simulator.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

import java.math.BigInteger;

/**
 * Abstract methods changes appropriate size of collections (arrays, maps, sets)
 * depending on number of elements inserted or deleted from collection. It can
 * be not exact but only estimated value of modification because in real code
 * many different operations can be performed on collection.
 */
abstract public class ChangeCollectionSizeProcessor implements IModelProcessor {
	
	protected ChangeCollectionSizeProcessor() {
	}
	
	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
		PathSimulationState state = context.getSimulationState();
		IMethodVariables variables = state.getEnvironment().peekCallStackVariables();
		Region collectionRegion = USimulationStateReading.getRootReferenceTarget(context.getSimulationState(), variables.getTargetObjectRegion());
		
		Value collectionSize = state.getCollectionSize(collectionRegion);
		
		if (collectionSize != null) {
			Value changedCollectionSize = getChangedCollectionSizeValue(collectionSize, descriptor, context, variables);
			if (changedCollectionSize != null) {
				// A zero difference returns the very same size object, so the state is only
				// written when a real change was computed.
				if (!changedCollectionSize.equals(collectionSize)) {
					state.setCollectionSize(collectionRegion, changedCollectionSize, context);
				}
				
				return null;
			}
		}
		
		// Reached when the region has no stored size or the count operand is not an integer
		// constant, so any earlier size knowledge is dropped.
		state.setCollectionSize(collectionRegion, state.createUnknownValue(), context);
		return null;
	}
	
	private Value getChangedCollectionSizeValue(Value collectionSize, SimulationModelDescriptor descriptor, ISimulationContext context, IMethodVariables variables) {
		final BigInteger sizeDifference;
		
		// A model with no operands counts as adding or removing exactly one element; otherwise the
		// count operand must be an integer constant.
		if (descriptor.getOperandsCount() > 0) {
			Value count = descriptor.getOperandValue(_COUNT, variables, context);
			if (count instanceof IntegerConstant) {
				sizeDifference = ((IntegerConstant) count).getValue();
			} else {
				sizeDifference = null;
			}
		} else {
			sizeDifference = BigInteger.ONE;
		}
		
		if (sizeDifference != null) {
			if (sizeDifference.signum() == 0) {
				// A zero difference leaves the collection size unchanged.
				return collectionSize;
			}
			// getDecreasedCollectionSize subtracts, so growth is expressed as a negative
			// difference: size 3 with count 2 becomes 3 - (-2) = 5 when increasing and 3 - 2 = 1
			// when decreasing.
			BigInteger sizeDiff = shouldIncreaseCollectionSize()
									? sizeDifference.negate()
									: sizeDifference;
			return UCollectionsSimulation.getDecreasedCollectionSize(context, collectionSize, sizeDiff);
		}
		
		return null;
	}
	
	/**
	 * Subclasses return true to grow the collection and false to shrink it.
	 */
	abstract boolean shouldIncreaseCollectionSize();
	
	/**
	 * Index of the operand that holds the number of elements added or removed.
	 */
	private static final int _COUNT = 0;
}
