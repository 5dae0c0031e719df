/*
 * When a reference value is initialized, removes each fact about it that reports, through
 * referenceInitialized, that the initialization settles it, recording the removals in the given
 * modifications.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;

import java.util.ArrayList;

public class ReferenceInitialization implements IModification {

    private final Value _referenceValue;

    public ReferenceInitialization(Value referenceValue) {
        _referenceValue = referenceValue;
    }

    @Override
    public void apply(ISimulationContext context, Modifications modifications) {
        if (!(_referenceValue instanceof UnknownValue)) {
            return;
        }
        SimulationState simulationState = context.getSimulationState();
        // Iterates a copy so removing facts during the loop does not disturb the walked
        // collection; values that are not unknown are skipped, since facts are looked up by
        // UnknownValue.
        for (IFact fact : new ArrayList<IFact>(simulationState.getFacts((UnknownValue) _referenceValue))) {
            if (fact.referenceInitialized(modifications, _referenceValue)) {
                SimulationState.removeFact(fact, modifications, context);
            }
        }
    }
}
