/*
 * Records the value produced by an iterator-creating call in an iterators tracked set, and says
 * how that call is shown in a violation trace. isSuspiciousPoint is reached at the exit of the
 * matched call. It resolves the region of the assigned result and adds it to the set returned by
 * getIteratorsTrackedSet, which each subclass supplies so the same logic can feed whichever set
 * its enforcer keeps iterators in.
 */
package com.ellelia.flowanalysis.common.core.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.forward.SuspiciousMethodMatcher.SuspiciousMethodQualifier;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;

public abstract class IteratorCreationDetector extends SuspiciousMethodQualifier {

    /**
     * Constructor.
     * @param ruleState
     *            RuleState of currently running simulation.
     * @param suspiciousMethod
     *            suspicious method call.
     */
    public IteratorCreationDetector(RuleState ruleState, MethodCallPathElement suspiciousMethod) {
        super(ruleState, suspiciousMethod);
    }

    /**
     * A call whose result is not assigned leaves nothing to track, so that exit is not a
     * suspicious point.
     */
    @Override
    public boolean isSuspiciousPoint(MethodExit suspiciousPointCandidate) {
        RuleState ruleState = getState();
        ILValue definedVariable = suspiciousPointCandidate.getDefinedVariable();
        if (definedVariable == null) {
            return false;
        }
        // The iterator is tracked by the region holding the result rather than by the variable, so
        // later aliases of the same value match too.
        Region iteratorRegion = USimulationState.getRegionNoListening(ruleState.getSimulationContext(), definedVariable);

        getIteratorsTrackedSet(ruleState).add(iteratorRegion);
        return true;
    }

    /**
     * Marks the point C when the violation cause was found here and N otherwise, attaching every
     * tracked set of the state.
     */
    @Override
    public PresentationInformation getPresentation() {
        String sPointDescription;
        if (violationCauseFound()) {
            sPointDescription = "C"; //$NON-NLS-1$
        } else {
            sPointDescription = "N"; //$NON-NLS-1$
        }
        return new PresentationInformation(sPointDescription, getState().getTrackedSetsArrayList());
    }

    public abstract TrackedSet getIteratorsTrackedSet(RuleState ruleState);

}
