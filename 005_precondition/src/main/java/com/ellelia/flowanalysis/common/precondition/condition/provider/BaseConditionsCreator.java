package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;

import java.util.Collections;
import java.util.List;

/**
 * Template that runs the creator-specific check before building conditions.
 */
public abstract class BaseConditionsCreator implements IConditionsCreator {
	@Override
	public final List<Condition> createConditions(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack creatorDataPack) throws PreconditionException {
		// Skipping returns an empty list rather than null, so callers can always iterate or add
		// all.
		if (!shouldCreateConditions(pointerToElement, creatorDataPack)) {
			return Collections.emptyList();
		}
		return createConditionsForPointerToElement(pointerToElement, creatorDataPack);
	}

	/**
	 * Creates a list of {@link Condition} for specified {@code pointerToElement}.<br>
	 * The {@link #shouldCreateConditions(IFlowPathElementPointer, ConditionCreatorDataPack)} has to be called before
	 * calling this method.
	 * 
	 * @param pointerToElement
	 *            the current pointer to process
	 * @param creatorDataPack
	 *            an up-to-date data used to create {@link Condition}
	 * @return a list of {@link Condition}
	 * @throws PreconditionException
	 */
	protected abstract List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack creatorDataPack) throws PreconditionException;

}
