/*
 * Exchanges the tracked sizes of two collections when a modelled swap runs. The left collection is
 * either the call's target object or a second operand, and the right collection is the first
 * operand. Each is resolved to the region it refers to through getReferenceTargetRegion. Both
 * sizes are read before either is written, and each side receives the other's size or a fresh
 * unknown value when the other had none. process always returns null.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

/**
 * Models behavior of swapping content of collections (like arrays, maps, sets).
 * 
 * Swapping the collections means that values from first collection are now
 * stored in second one. And values from second collection are now stored in
 * first one. Algorithm sets sizes of collections changing them between.
 */
public class SwapCollectionsProcessor implements IModelProcessor {
	public static final IModelProcessor INSTANCE = new SwapCollectionsProcessor();

	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor,
			ISimulationContext context) {
		PathSimulationState state = context.getSimulationState();
		IMethodVariables variables = state.getEnvironment().peekCallStackVariables();
		
		Region lhsCollectionRegion;
		// When the model swaps with the target object itself, that object is the left collection;
		// otherwise the left collection comes from operand _LHS_COLLECTION.
		if (descriptor.isThisValueIsAffected()) {
			lhsCollectionRegion = getReferenceTargetRegion(variables.getTargetObjectRegion(), context);
		} else {
			lhsCollectionRegion = getReferenceTargetRegion(descriptor.getOperandRegion(variables, _LHS_COLLECTION), context);
		}
		// Both sizes must be read before the writes below, or the second write would copy back the
		// size just stored.
		Value lhsCollectionSize = state.getCollectionSize(lhsCollectionRegion);
		
		Region rhsCollectionRegion = getReferenceTargetRegion(descriptor.getOperandRegion(variables, _RHS_COLLECTION), context);
		Value rhsCollectionSize = state.getCollectionSize(rhsCollectionRegion);
		
		// A side with no known size gives the other side a fresh unknown value rather than leaving
		// its old size in place.
		if (lhsCollectionSize != null) {
			state.setCollectionSize(rhsCollectionRegion, lhsCollectionSize, context); 
		} else {
			state.setCollectionSize(rhsCollectionRegion, state.createUnknownValue(), context); 
		}
		
		if (rhsCollectionSize != null) {
			state.setCollectionSize(lhsCollectionRegion, rhsCollectionSize, context); 
		} else {
			state.setCollectionSize(lhsCollectionRegion, state.createUnknownValue(), context); 
		}
		
		return null;
	}
	
	/**
	 * Follows the root reference. If the result is still a scalar, it holds a reference, so the
	 * reference is initialized (the true flag is passed through) and its target region is used
	 * instead.
	 */
	private static Region getReferenceTargetRegion(Region region, ISimulationContext context) {
		Region refRegion = USimulationStateReading.getRootReferenceTarget(context.getSimulationState(), region);
		if (refRegion instanceof ScalarRegion) {
			Value reference = USimulationState.initializeReference(context, (ScalarRegion) refRegion, true);
			refRegion = context.getSimulationState().getReferenceTarget(reference);
		}
		return refRegion;
	}

	private SwapCollectionsProcessor() {
	}
	
	/**
	 * Operand indexes: the right collection is always operand 0, and operand 1 is only read when
	 * the target object is not the left collection.
	 */
	private static final int _RHS_COLLECTION = 0;
	private static final int _LHS_COLLECTION = 1;
}
