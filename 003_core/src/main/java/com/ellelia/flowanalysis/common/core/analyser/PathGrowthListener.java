package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Base class for path growth listeners, which are never null listeners.
 */
public abstract class PathGrowthListener implements IPathGrowthListener {

    /**
     * Always true for subclasses; only listeners outside this hierarchy can report false.
     */
    public boolean isNotNull() {
        return true;
    }

}
