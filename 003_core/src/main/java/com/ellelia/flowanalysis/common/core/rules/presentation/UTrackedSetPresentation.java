package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Utility class for processing TrackedSet with PresentationListener
 */
public class UTrackedSetPresentation {

    /**
     * Static utility only; not meant to be instantiated.
     */
    private UTrackedSetPresentation() {
    }

    /**
     * @param trackedSet The TrackedSet with PresentationListener.
     * @return Collection of Transitions containing presentation information.
     */  
    public static Collection<Transition> getTransitions(TrackedSet trackedSet) {
        // Assumes the set's listener is a PresentationListener; any other listener type throws
        // ClassCastException.
        return ((PresentationListener)trackedSet.getListener()).getTransitions();
    }

    /**
     * Creates new TrackedSet with the specified listener returning given presentation information.
     * @param elements The contained elements for the newly created TrackedSet.
     * @param transitions The presentation information to be returned by the listener.
     * @param description The description to be attached to newly created transitions.
     * @return The new TrackedSet with Presentation listener.
     */
    public static TrackedSet createPresentationTrackedSet(Collection<Region> elements,
            Collection<Transition> transitions, String description) {
        // The elements are copied into a LinkedHashSet, so duplicates collapse, iteration order
        // follows the input, and later changes to the argument do not reach the set.
        TrackedSet result = new TrackedSet(new LinkedHashSet<Region>(elements));
        result.setListener(new PresentationListener(description, transitions));
        return result;
    }
}
