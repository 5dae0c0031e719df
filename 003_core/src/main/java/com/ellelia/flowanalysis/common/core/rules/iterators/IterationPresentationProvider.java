/*
 * Builds the error message for a collection-iteration violation from the tracked-variable map.
 * buildTrackedVariables takes the superclass map and moves each tracked set whose regions hold no
 * non-temporary reference to the end, so sets with content come before those without.
 * getErrorMessage then reads the first entry of that map to choose between the descriptor's second
 * pattern (collections first) and the violation's own pattern filled with the tracked variables
 * and collections. isEmptyOrContainsTemporariesOnly makes the reference test by walking the
 * simulation state with a visitor that skips temporaries.
 */
package com.ellelia.flowanalysis.common.core.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.LocalizedReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.rules.presentation.RegionReferencesDumper;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Presentation provider for iteration rules. It extracts tracked variables and tracked collections
 * and uses them to build the error message.
 */
public class IterationPresentationProvider extends AllReferencesSimulationPresentationProvider {

    /**
     * Constructor.
     * 
     * @param violation
     *            violation object
     */
    public IterationPresentationProvider(IViolation violation) {
        super(violation);
    }

    /**
     * Picks the message by the first tracked key. It falls back to the superclass when the map is
     * empty or the descriptor has fewer than two patterns, because pattern index 1 is read below.
     * Example: with patterns [A, B] and a map ordered [Tracked collections, Tracked variables],
     * the result is B filled with the collections text. With the order [Tracked variables, ...] it
     * is the violation's own pattern.
     */
    @Override
    public String getErrorMessage(IViolation violation, Map<String, String> trackedVariables) {
        String[] errorMessagePatterns = violation.getRuleEnforcer().getDescriptor().getErrorMessagePatterns();
        if (trackedVariables.size() == 0 || errorMessagePatterns.length < 2) {
            return super.getErrorMessage(violation, trackedVariables);
        }

        // Relies on the map's iteration order, which buildTrackedVariables arranges so that empty
        // or temporaries-only sets come last.
        Map.Entry<String, String> firstEntry = trackedVariables.entrySet().iterator().next();
        if (IterationRulesConstants.KEY_TRACKED_COLLECTIONS.equals(firstEntry.getKey())) {
            return RuleEnforcer.getErrorMessage(violation, errorMessagePatterns[1], new Object[] { firstEntry.getValue() });
        }
        return UFormat.format(violation.getErrorMessagePattern(), getTrackedVariables(trackedVariables));
    }

    /**
     * Returns the tracked variables text, then the tracked collections text, skipping either when
     * absent, so placeholder 0 gets the variables when they are present. The array is sized by the
     * whole map, so any slot past the found values is null.
     */
    private Object[] getTrackedVariables(Map<String, String> trackedVariables) {
        List<String> listOfTrackedVariables = new ArrayList<String>();
        String sTrackedVar = trackedVariables.get("Tracked variables"); //$NON-NLS-1$
        if (sTrackedVar != null) {
            listOfTrackedVariables.add(sTrackedVar);
        }

        sTrackedVar = trackedVariables.get(IterationRulesConstants.KEY_TRACKED_COLLECTIONS);
        if (sTrackedVar != null) {
            listOfTrackedVariables.add(sTrackedVar);
        }
        return listOfTrackedVariables.toArray(new String[trackedVariables.size()]);
    }

    /**
     * Reorders the superclass map. Position i in trackedSets() is taken to match key i from
     * presentationInformation.getKey.
     */
    @Override
    protected LinkedHashMap<String, String> buildTrackedVariables(PresentationInformation presentationInformation,
            AbstractSimulationState simulationState) throws PresentationException {
        LinkedHashMap<String, String> trackedVariables = super.buildTrackedVariables(presentationInformation,
                simulationState);

        // check if collections are empty or contains temporaries only; if that is the case - move them
        // to the end of the map
        for (int position = 0; position < presentationInformation.trackedSets().size(); ++position) {
            TrackedSet trackedSet = presentationInformation.trackedSets().get(position);
            Collection<Region> trackedRegions = getTrackedRegions(simulationState, trackedSet);
            if (isEmptyOrContainsTemporariesOnly(simulationState, trackedRegions)) {
                String key = presentationInformation.getKey(position);
                // just a re-put to the map
                String value = trackedVariables.remove(key);
                // Removing and putting again moves the key to the end of the LinkedHashMap's
                // insertion order. Example: [Tracked variables, Tracked collections] with an
                // iterator set of temporaries only becomes [Tracked collections, Tracked
                // variables]. A key the map lacks is added with a null value.
                trackedVariables.put(key, value);
            }
        }
        return trackedVariables;
    }

    /**
     * Returns true for an empty collection of regions, and false at the first region that has a
     * reference from something other than a TemporaryVariable.
     */
    private boolean isEmptyOrContainsTemporariesOnly(AbstractSimulationState simulationState,
            Collection<Region> trackedRegions) {
        ReferenceCollector refCollector = new ReferenceCollector(simulationState, null,
                new RegionReferencesDumper.VisibleStateVisitor() {
                    // Only non-temporary references reach the inherited handling, so the
                    // references collected for a region exclude temporaries.
                    @Override
                    public void localizedReferenceReached(LocalizedReference reference, Region region) {
                        // temporaries do not matter
                        if (!(reference.getSimpleLValue() instanceof TemporaryVariable)) {
                            super.localizedReferenceReached(reference, region);
                        }
                    }
                });

        for (Region region : trackedRegions) {
            if (refCollector.getReferencesCollection(region).size() > 0) {
                return false;
            }
        }
        return true;
    }

}
