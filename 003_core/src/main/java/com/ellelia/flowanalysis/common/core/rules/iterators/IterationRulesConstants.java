package com.ellelia.flowanalysis.common.core.rules.iterators;

/**
 * This class contains constants used in rules which detect iterators usage.
 */
public interface IterationRulesConstants {

    /**
     * Key for collections tracked variables set output.
     */
    public static final String KEY_TRACKED_COLLECTIONS = "Tracked collections"; //$NON-NLS-1$

}
