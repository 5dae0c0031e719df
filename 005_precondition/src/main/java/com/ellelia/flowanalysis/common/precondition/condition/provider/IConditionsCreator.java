/*
 * Contract for turning one path-element pointer into conditions: shouldCreateConditions says
 * whether any apply, and createConditions returns them or throws PreconditionException.
 * BaseConditionsCreator calls creation only after the filter passes.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;

import java.util.List;

public interface IConditionsCreator {
	List<Condition> createConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack)
			throws PreconditionException;

	boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack);

}
