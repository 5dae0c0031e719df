/*
 * Message strings for CFG naming, path mapping and graph-building progress, held as public static
 * fields; the static initializer hands this class to initExternalMessages, which runs before any
 * outside read of these fields.
 */
package com.ellelia.flowanalysis.common.cfg.messages;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS {
    /**
     * Formatted with two arguments, parameter number first, then method name.
     */
    public static String PARAMETER_PATTERN;
    public static String RETURNED_VALUE_PATTERN;
    public static String THROWN_VALUE;
    public static String SOME_ARRAY_INDEX;
    public static String DATA_AT;

    public static String PATH_MAPPER_DIR_DOES_NOT_EXISTS;
    public static String PATH_MAPPER_IS_NOT_A_DIR;
    public static String PATH_MAPPER_KEY_IS_DUPLICATED;
    public static String PATH_MAPPER_IMPROPER_MAPPING;

    public static String LOADING_ADDITIONAL_ANALYSIS_DATA;
    public static String CREATING_GRAPH_FOR;
    public static String CREATED_GRAPHS;
    public static String CANNOT_CREATE_GRAPH_MESSAGE;

    static {
        initExternalMessages(Messages.class);
    }

    private Messages() {
    }
}
