/*
 * Accepts a method exit as the point where an iterator is created. When the exit defines a
 * variable, that variable's region is added to the iterator tracked set chosen by the subclass and
 * the point is accepted. The presentation marks whether a violation cause was found.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.forward.SuspiciousMethodMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.xtest.results.api.IPathElementAnnotation;

public abstract class CppIteratorCreationDetector extends SuspiciousMethodMatcher.SuspiciousMethodQualifier {

    public CppIteratorCreationDetector(SimulationBasedRuleEnforcer.RuleState ruleState, MethodCallPathElement suspiciousMethod){
        super(ruleState, suspiciousMethod);
    }

    /**
     * Exits that define no variable are rejected; every other candidate is accepted after its
     * region has been recorded, so matching happens before this call.
     */
    public boolean isSuspiciousPoint(MethodExit suspiciousPointCandidate) {
        SimulationBasedRuleEnforcer.RuleState ruleState = getState();
        ILValue definedVariable = suspiciousPointCandidate.getDefinedVariable();
        if (definedVariable == null) {
            return false;
        }

        Region iteratorRegion = USimulationState.getRegionNoListening(ruleState.getSimulationContext(), definedVariable);
        getIteratorsTrackedSet(ruleState).add(iteratorRegion);

        return true;
    }

    /**
     * The point is labelled "C" once a violation cause has been found and "N" before that, and it
     * carries all tracked sets with no annotations.
     */
    public PresentationInformation getPresentation() {
        String sPointDescription = violationCauseFound() ? "C":"N";
        return new PresentationInformation(sPointDescription,
                getState().getTrackedSetsArrayList(), new IPathElementAnnotation[0]);
    }

    /**
     * Subclasses choose which of the state's tracked sets receives the regions of newly created
     * iterators.
     */
    public abstract TrackedSet getIteratorsTrackedSet(SimulationBasedRuleEnforcer.RuleState ruleState);
}
