/*
 * Models a realloc-style call during path simulation, using the failure or success flag on the
 * current control-flow element to decide what the target region receives. On failure the target
 * gets the dialect's zero constant. On success the memory referenced by the source region is
 * reallocated. Arrays get a new array region of the requested size holding the elements that still
 * fit. Structures get a copy unless the constant size is too small, and anything else gets an
 * unknown value. The old memory's contents are then made unknown, and each assignment to the
 * target is reported to the context listener.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReallocSimulator implements IAssignmentSimulator

{

	/**
	 * Region whose value references the memory being reallocated; its reference target is resolved
	 * again on each success simulation.
	 */
	private final Region _sourceRegion;

	/**
	 * Requested size. Only an IntegerConstant is compared against element and structure sizes; any
	 * other value skips both the bounds check and the structure-size check.
	 */
	private final Value _size;

	

	public ReallocSimulator(Region sourceRegion, Value size)

	{

		_sourceRegion = sourceRegion;

		_size = size;

	}

	

	@Override

	public void simulate(ISimulationContext context, Region targetRegion)

	{

		IPathElement currentPathElement = context.getCurrentElement().getPathElement();

		IControlFlowElement cfgElement = currentPathElement.getCfgElement();

		// flag bits marking the failure and success branches of the realloc call

		if (UCfeFlags.testFlag(cfgElement, UCfeFlags.FUNCTION_FAILED))

		{

			simulateReallocFailed(context, targetRegion);

		}

		else if (UCfeFlags.testFlag(cfgElement, UCfeFlags.FUNCTION_SUCCESS))

		{

			// When neither flag is set, the target region is left unchanged and no listener event
			// is raised.
			simulateReallocSuccess(context, targetRegion);

		}

	}



	private void simulateReallocFailed(ISimulationContext context, Region targetRegion)

	{

		// A failed call yields the null pointer, modelled as the zero constant of the current
		// language dialect.
		Value targetValue = UConstant.getZero(context.getLanguageDialect());

		context.getSimulationState().setValue(targetRegion, targetValue, context);



		context.getListener().regionAssignment(targetRegion, targetValue, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));

	}

	

	private void simulateReallocSuccess(ISimulationContext context, Region targetRegion)

	{

		PathSimulationState simulationState = context.getSimulationState();

		Region refTarget = USimulationStateReading.getReferenceTarget(simulationState, _sourceRegion);



		Value targetValue;

		

		if (refTarget instanceof ArrayRegion) {

			ArrayRegion sourceArray = (ArrayRegion) refTarget;

			targetValue = allocateNewMemoryAndCopyArrayElements(context, sourceArray);

		} else if (refTarget instanceof StructureRegion) {

			targetValue = allocateNewOrCopyStructRegionValue(context, (StructureRegion)refTarget);

		} else {

			targetValue = allocateNewMemory(context, targetRegion);

		}

		// The old memory is marked unknown only after its contents were used to build the new
		// value above. A null reference target has no memory to invalidate.
		if (refTarget != null) {

			PathElementSimulator.assignUnknownValues(refTarget, context);

		}



		context.getSimulationState().setValue(targetRegion, targetValue, context);

		context.getListener().regionAssignment(targetRegion, targetValue, RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));

	}



	private Value allocateNewMemoryAndCopyArrayElements(ISimulationContext context, ArrayRegion sourceArray)

	{

		PathSimulationState simulationState = context.getSimulationState();

		IModelGeneralType typeOperand = sourceArray.getGeneralType().getBaseIModelGeneralType();

		Map<Value, Region> elementsToCopy = getElementsToCopy(context, sourceArray);

		// The new array has a single dimension of the requested size and keeps the source's
		// element-initialized flag. Surviving elements are then placed at their original indices.
		ArrayRegion arrayRegion = simulationState.createArrayRegion(context, typeOperand, true, new Value[]{_size});

		arrayRegion.setElementsInitialized(sourceArray.areElementsInitialized());

		Value refValue = simulationState.createReference(arrayRegion);



		for (Map.Entry<Value, Region> entry : elementsToCopy.entrySet()) {

			context.getSimulationState().setArrayElementRegion(arrayRegion, entry.getKey(), entry.getValue());

		}



		return refValue;

	}

	

	/**
	 * Stores a fresh unknown value into the given region and also returns it for the caller to
	 * assign.
	 */
	private Value allocateNewMemory(ISimulationContext context, Region targetRegion)

	{

		PathSimulationState simulationState = context.getSimulationState();

		Value targetValue = simulationState.createUnknownValue();

		context.getSimulationState().setValue(targetRegion, targetValue, context);

		return targetValue;

	}



	private Map<Value, Region> getElementsToCopy(ISimulationContext context, ArrayRegion sourceArray)

	{

		Map<Value, Region> elements = new HashMap<Value, Region>();



		RefineableGeneralType refinableGenType = sourceArray.getGeneralType();

		IModelGeneralType initialType = refinableGenType.getInitialComponentType();

		// Without an initial component type no element size is known, so no elements are carried
		// over.
		if (initialType == null)

		{

			return Collections.emptyMap();

		}

		int elementSize = initialType.getSize();



		for (Map.Entry<Value, Region> entry : sourceArray.getSubRegionsEntrySet())

		{

			Value index = entry.getKey();

			Region regionValue = entry.getValue();

			if (!isOutOfBounds(index, elementSize))

			{

				elements.put(index, regionValue);

			}

		}

		return elements;

	}



	/**
	 * Example: with index 2, element size 4 and a constant size of 10, the element's last position
	 * is (2+1)*4-1 = 11, which is >= 10, so the element is dropped. Index 1 gives 7 and is kept.
	 * If either the index or the size is not an integer constant, the element is treated as in
	 * bounds.
	 */
	private boolean isOutOfBounds(Value index, int elementSize)
	{
		if (index instanceof IntegerConstant && _size instanceof IntegerConstant)
		{
			int intIndex = ((IntegerConstant) index).getValue().intValue();
			int intSize = ((IntegerConstant) _size).getValue().intValue();
			int indexOfLastPosition = (intIndex + 1) * elementSize - 1;
			return indexOfLastPosition >= intSize;
		}

		return false;
	}

	

	private Value allocateNewOrCopyStructRegionValue(ISimulationContext context, StructureRegion sourceStruct) {

		PathSimulationState simulationState = context.getSimulationState();

		// A constant size below the structure's size gives the structure an unknown value instead
		// of a copy.
		if (isReallocSizeLessThanStructSize(sourceStruct)) {

			return allocateNewMemory(context, sourceStruct);

		}

		StructureRegion newStructRegion = simulationState.createStructureRegion(sourceStruct.getGeneralType());

		// The copy shares the source's type and value provider. Each field sub-region of the
		// source is then set as the matching field of the copy.
		newStructRegion.setValueProvider(sourceStruct.getValueProvider());

		context.getListener().structureAllocation(newStructRegion, UnknownValueProvider.getInstance());

		Value refValue = simulationState.createReference(newStructRegion);

		Set<Map.Entry<IModelField, Region>> subRegionsEntrySet = new HashSet<>(sourceStruct.getSubRegionsEntrySet());

		for (Map.Entry<IModelField, Region> entry : subRegionsEntrySet) {

			context.getSimulationState().setFieldRegion(newStructRegion, entry.getKey(), entry.getValue());

		}

		return refValue;

	}

	

	private boolean isReallocSizeLessThanStructSize(StructureRegion struct) {

		int structSize = struct.getGeneralType().getBaseIModelGeneralType().getSize();

		if (_size instanceof IntegerConstant) {

			int intSize = ((IntegerConstant) _size).getValue().intValue();
			return intSize < structSize;

		}

		// A non-constant size is never treated as too small, so the structure is copied.
		return false;

	}

}
