/*
 * Sets the size of a collection when a modelled call creates or resizes it. process resolves the
 * target collection's root region, and getNewCollectionSizeValue works out the size from the
 * model's first operand, which may be absent, an allocator, another collection or a plain number.
 * Depending on the descriptor, the size is either stored outright or only grown when the current
 * size cannot hold the given index. When no size can be found, the collection gets a fresh unknown
 * size. process always returns null.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.collections;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.flowanalysis.common.core.rules.UOverflowRules;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigInteger;

/**
 * Models behaviour of collections (like arrays, maps, sets) creating.
 * 
 * The algorithm finds the collection size for a new object - it means
 * explicitly:
 * <list>
 * <li>Finds the operand defining the collection size value and if is not
 * empty</li>
 * <li>Finds the value of this operand</li>
 * <li>Sets the value to collection region</li>
 * </list>
 * 
 * It assumes the model has the new collection size as a first operand.
 */
public class NewCollectionSizeProcessor implements IModelProcessor {
	public static final IModelProcessor INSTANCE = new NewCollectionSizeProcessor();
		
	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor,
			ISimulationContext context) {
		PathSimulationState state = context.getSimulationState();
		IMethodVariables variables = state.getEnvironment().peekCallStackVariables();
		Region collectionRegion = USimulationStateReading.getRootReferenceTarget(context.getSimulationState(), variables.getTargetObjectRegion());
		Value newCollectionSizeValue = getNewCollectionSizeValue(collectionRegion, descriptor, context.getLanguageDialect(), state, variables);

		if (newCollectionSizeValue != null) {
			// In this mode the operand is an index, not a size: the collection is grown to index +
			// 1 only when too small. With a stored size of 3 and index 3 the size becomes 4, but
			// with index 2 it is left at 3.
			if (descriptor.shouldChangeSizeOnlyIfTooSmall()) {
				if (isCollectionSizeTooSmallForGivenIndexValue(newCollectionSizeValue, collectionRegion, state)) {
					// A difference of -1 makes the subtraction add one element, so the stored size
					// is the index plus one.
					newCollectionSizeValue = UCollectionsSimulation.getDecreasedCollectionSize(context, newCollectionSizeValue, BigInteger.ONE.negate());
					state.setCollectionSize(collectionRegion, newCollectionSizeValue, context);
				}
			} else {
				state.setCollectionSize(collectionRegion, newCollectionSizeValue, context);
			}
		} else {
			// Also reached when the operand region, or an equivalent collection operand, has no
			// stored size.
			state.setCollectionSize(collectionRegion, state.createUnknownValue(), context);
		}
		return null;
	}

	private Value getNewCollectionSizeValue(Region collectionRegion, SimulationModelDescriptor descriptor, ILanguageDialect languageDialect, PathSimulationState state, IMethodVariables variables) {
		Value newSizeValue = null;
		// A model with no operands creates an empty collection, so the size is the int constant 0.
		if (descriptor.getOperandsCount() == 0) {
			newSizeValue = IntegerConstant.get(ULanguage.getInt(languageDialect), BigInteger.ZERO);
		} else {
			Region operandRegion = descriptor.getOperandRegion(variables, _NEW_SIZE);
			// An operand of the allocator type does not carry a size, so the new collection still
			// starts empty.
			if (isItAllocatorRegion(operandRegion)) {
				newSizeValue = IntegerConstant.get(ULanguage.getInt(languageDialect), BigInteger.ZERO);
			} else if (state.getCollectionSize(operandRegion) != null) {
				newSizeValue = state.getCollectionSize(operandRegion);
			} else {
				// Otherwise the operand's reference is followed. If its type matches the
				// collection's type after stripping references and const, its collection size is
				// copied; any other operand's own value is used as the element count.
				operandRegion = USimulationStateReading.getRootReferenceTarget(state, operandRegion);	
				if (UModelGeneralType.areTypesEquivalent(UModelGeneralType.stripRefAndConst(URegion.getInitType(collectionRegion)), UModelGeneralType.stripRefAndConst(URegion.getInitType(operandRegion)))) {
					newSizeValue = state.getCollectionSize(operandRegion);
				} else {
					newSizeValue = state.getValue(operandRegion);
				}
			}
		}
		return newSizeValue;
	}
	
	/**
	 * True only for a scalar region whose type name, with reference and const stripped, equals
	 * ALLOCATOR_TYPE_NAME.
	 */
	private boolean isItAllocatorRegion(Region region) {
		boolean isAllocProperty = false;
		if (region instanceof ScalarRegion) {
			IModelGeneralType type = ((ScalarRegion)region).getType();
			if (UModelGeneralType.getName(UModelGeneralType.stripRefAndConst(type)).equals(ALLOCATOR_TYPE_NAME)) {
				isAllocProperty = true;
			}
		}
		return isAllocProperty;
	}

	private boolean isCollectionSizeTooSmallForGivenIndexValue(Value indexValue, Region collectionRegion, PathSimulationState state) {
		Value collectionSize = state.getCollectionSize(collectionRegion);
		if (collectionSize != null) {
			// Compares the highest size the collection may have with the lowest value the index
			// may take. If either bound is unknown, the collection is not treated as too small.
			Integer maxPossibleCollectionSize = UOverflowRules.getHighestIntFromValue(collectionSize, state);
			Integer minIndexWhichShouldFitsIn = UOverflowRules.getLowestIntFromValue(indexValue, state);
			if (maxPossibleCollectionSize != null && minIndexWhichShouldFitsIn != null) {
				if (maxPossibleCollectionSize.compareTo(minIndexWhichShouldFitsIn) <= 0) {
					return true;
				}
			}
		}
		return false;
	}

	private NewCollectionSizeProcessor() {
	}
	
	private static final int _NEW_SIZE = 0;
	private static final String ALLOCATOR_TYPE_NAME = "allocator";
}
