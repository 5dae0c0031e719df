package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.Iterator;

/**
 * Refines a type to the given model type. If the assignability check gives a result, it is
 * reported through {@link #notifyIsAssignableTo(RefineableType.CheckResult)}. Otherwise the type
 * facts are updated (and removed when the update says so) and the type refinement is performed.
 */
public abstract class TypeRefinement implements IModification {

	protected final RefineableGeneralType _type;
	protected final IModelGeneralType _modelGeneralType;

	protected TypeRefinement(RefineableGeneralType type, IModelGeneralType modelGeneralType) {
		_type = type;
		_modelGeneralType = modelGeneralType;
	}

	/**
	 * A non-null check result settles the question and ends the refinement; facts are only updated
	 * when the result is open.
	 */
	public final void apply(ISimulationContext context, Modifications modifications) {
		RefineableType.CheckResult checkResult = _type.isAssignableTo(_modelGeneralType);
		if(checkResult != null) {
			notifyIsAssignableTo(checkResult);
		} else {
			SimulationState simulationState = context.getSimulationState();
			
			Iterator<IFact> facts = simulationState.getTypeFacts(_type).iterator();
			while (facts.hasNext()) {
				// Every type fact is expected to be an instanceof fact; any other kind fails the
				// cast.
				InstanceofExpressionFact fact = (InstanceofExpressionFact) facts.next();
				if (updateFact(fact, modifications, simulationState)) {
					// Removed through the iterator first so the live fact collection is not
					// changed behind it, then removal is recorded in the modifications.
					facts.remove();
					SimulationState.removeFact(fact, modifications, context);
				}
			}

			// Runs after all facts are updated, so the refinement sees the updated fact set.
			performTypeRefinement(simulationState);
		}
	}
	
	protected abstract boolean updateFact(InstanceofExpressionFact fact, Modifications modifications,
			SimulationState simulationState);
	
	protected abstract void notifyIsAssignableTo(RefineableType.CheckResult checkResult);

	protected abstract void performTypeRefinement(SimulationState simulationState);
}
