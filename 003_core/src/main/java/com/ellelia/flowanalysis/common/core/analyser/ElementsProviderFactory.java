/*
 * Caches one NextFlowElementsProvider per PathBuildingEnvironment. The provider is created on the
 * first request for an environment, and later requests with an equal environment get the same
 * instance.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import java.util.HashMap;
import java.util.Map;

public final class ElementsProviderFactory {
    /**
     * Keyed by the environment's equals and hashCode. Entries are never removed, so each
     * environment stays referenced for as long as the factory lives.
     */
    private final Map<PathBuildingEnvironment, NextFlowElementsProvider> _nextFlowElementsProvidersMap =
        new HashMap<PathBuildingEnvironment, NextFlowElementsProvider>();
    
    /**
     * Synchronized so that the check-then-put in the helper runs under the factory's lock. The
     * helper must be called only from here.
     */
    public synchronized AbstractElementsProvider getElementsProvider(PathBuildingEnvironment environment) {
        return getNextFlowElementsProvider(environment);
    }

    private NextFlowElementsProvider getNextFlowElementsProvider(PathBuildingEnvironment environment) {
        NextFlowElementsProvider result = _nextFlowElementsProvidersMap.get(environment);
        if (result == null) {
            result = new NextFlowElementsProvider(environment);
            _nextFlowElementsProvidersMap.put(environment, result);
        }
        return result;
    }
}
