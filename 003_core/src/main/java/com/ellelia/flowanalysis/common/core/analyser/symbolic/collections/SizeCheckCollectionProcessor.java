/*
 * Answers a modelled size query on a collection by producing its tracked size as the call's return
 * value. The size is read from the target collection's root region, and an unknown size is created
 * and stored if none exists yet. The result goes to a NewValueAssignmentSimulator, which assigns
 * it to the returned region.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;

import java.math.BigInteger;

/**
 * Models behavior of getting the collection (like arrays, maps, sets) size. It
 * simply sets collection size value as value of return region of the method
 * call.
 */
public class SizeCheckCollectionProcessor implements IModelProcessor {
	public static final IModelProcessor INSTANCE = new SizeCheckCollectionProcessor();
	
	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
		PathSimulationState state = context.getSimulationState();
		IMethodVariables variables = state.getEnvironment().peekCallStackVariables();
		Region collectionRegion = USimulationStateReading.getRootReferenceTarget(context.getSimulationState(), variables.getTargetObjectRegion());
		Region returnedRegion = variables.getReturnedRegion();
		
		Value collectionSizeValue = null;
		// Only a structure target with a scalar result gets a size; otherwise a null value is
		// handed to the simulator.
		if (collectionRegion instanceof StructureRegion && returnedRegion instanceof ScalarRegion) {
			// Creating and storing the size when it is missing means later queries on the same
			// path see the same value, so comparisons between them stay consistent.
			collectionSizeValue = UCollectionsSimulation.getOrCreateCollectionSizeValue(collectionRegion, context, ((ScalarRegion)returnedRegion).getType());
			
			// In upper-bound mode the result is one less than the size: a size constant of 5
			// yields 4, and an unknown size yields a new unknown whose bounds are shifted down by
			// one.
			if (descriptor.shouldTreatAsUpperBound()) {
				collectionSizeValue = UCollectionsSimulation.getDecreasedCollectionSize(context, collectionSizeValue, BigInteger.ONE);
			}
		}
		
		// The value is tagged as coming from a model when it is assigned to the returned region.
		return new NewValueAssignmentSimulator(collectionSizeValue, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
	}
	
	private SizeCheckCollectionProcessor() {
	}
}
