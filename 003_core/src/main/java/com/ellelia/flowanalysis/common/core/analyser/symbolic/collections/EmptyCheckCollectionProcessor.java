package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.flowanalysis.common.language.ULanguage;

/**
 * Models behavior of collections (like arrays, maps, sets) emptiness checking.
 * 
 * The algorithm finds the collection size as a value to be checked - it means
 * explicitly:
 * <list>
 * <li>Sets the region's value to be decided between true/false, if collection's
 * size value is unknown or</li>
 * <li>sets the region's value to true, if collection's size value is 0 or</li>
 * <li>sets the region's value to false, if collection's size is not 0.</li>
 * </list>
 * The comparison itself is done by {@link BinaryExpressionProcessor}.
 */
public class EmptyCheckCollectionProcessor implements IModelProcessor {
	public static final IModelProcessor INSTANCE = new EmptyCheckCollectionProcessor();
	
	@Override
	public IAssignmentSimulator process(
			SimulationModelDescriptor descriptor, ISimulationContext context) {
		PathSimulationState state = context.getSimulationState();
		IMethodVariables variables = state.getEnvironment().peekCallStackVariables();
		Region collectionRegion = USimulationStateReading.getRootReferenceTarget(context.getSimulationState(), variables.getTargetObjectRegion());
		Region returnedRegion = variables.getReturnedRegion();
		
		Value collectionSizeValue = null;
		// Zero is taken from the language dialect so that the equality compares values of matching
		// constant kinds.
		Constant zero = UConstant.getZero(context.getLanguageDialect());
		// The size is looked up only when the target is a structure and the result is a scalar;
		// otherwise a null size goes into the comparison.
		if (collectionRegion instanceof StructureRegion && returnedRegion instanceof ScalarRegion) {
			// An unknown size is created and stored here, so later checks on the same path share
			// it and give consistent answers.
			collectionSizeValue = UCollectionsSimulation.getOrCreateCollectionSizeValue(collectionRegion, context, ULanguage.getInt(context.getLanguageDialect()));
		}
		
		// The call's result is modelled as size == 0: a constant size decides it, and an unknown
		// one lets both outcomes stand.
		return BinaryExpressionProcessor.processEqualityExpression(collectionSizeValue,
				zero,
				context, InequalityOperator.EQUAL,
				new ISimpleExpression[]{collectionSizeValue, zero});
	}
	
	private EmptyCheckCollectionProcessor() {
	}
}
