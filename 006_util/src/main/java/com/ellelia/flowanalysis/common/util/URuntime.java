package com.ellelia.flowanalysis.common.util;

/**
 * Utility class wrapping common <code>Runtime</code> methods.
 */
public class URuntime {
    public static int availableProcessors() {
        // The result can change during the run of the JVM, so each call queries it anew.
        return Runtime.getRuntime().availableProcessors();
    }
}
