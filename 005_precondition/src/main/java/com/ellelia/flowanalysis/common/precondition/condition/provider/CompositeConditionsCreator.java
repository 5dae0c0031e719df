/*
 * Fans one path-element pointer out to an ordered list of creators and joins their results, so
 * conditions come back in attach order. It reports that conditions should be made as soon as any
 * one creator says so.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;

import java.util.ArrayList;
import java.util.List;

public class CompositeConditionsCreator implements IConditionsCreator {

	private List<IConditionsCreator> _conditionsCreators = new ArrayList<>();

	/**
	 * Attaches new Condition creator. A {@code null} creator is ignored.
	 * 
	 * @param conditionsCreator
	 */
	public void attach(IConditionsCreator conditionsCreator) {
		if (conditionsCreator != null) {
			_conditionsCreators.add(conditionsCreator);
		}
	}

	@Override
	public List<Condition> createConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack dataPack)
			throws PreconditionException {
		List<Condition> conditions = new ArrayList<>();
		// Each creator is called through createConditions, so one built on BaseConditionsCreator
		// applies its own filter and adds nothing when that fails; a PreconditionException from
		// any creator propagates and the conditions gathered so far are dropped.
		for (IConditionsCreator conditionsCreator : _conditionsCreators) {
			List<Condition> subConditions = conditionsCreator.createConditions(pointerToElement, dataPack);
			conditions.addAll(subConditions);
		}
		return conditions;
	}

	@Override
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack dataPack) {
		for (IConditionsCreator conditionsCreator : _conditionsCreators) {
			if (conditionsCreator.shouldCreateConditions(pointerToElement, dataPack)) {
				return true;
			}
		}
		return false;
	}
}
