/*
 * Holds externalized message texts for problems in graph building, graph storage and
 * post-processing, exposed as public static String fields; the static initializer passes this
 * class to ExternalNLS.initExternalMessages when the class loads.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS {
    
    public static String FaNotBuildGraph_HEADER;
    public static String FaNotBuildGraph_MESSAGE0;
    public static String FaNotBuildGraph_MESSAGE1;
    public static String FaNotBuildGraph_MESSAGE2;
    public static String FaNotBuildFile_MESSAGE0;
    public static String FaNotBuildFile_MESSAGE1;
    public static String FaNotBuildFile_MESSAGE2;
    public static String FaStoreGraphProblem;
    public static String FaStoreGraphProblemIncremental;
    public static String FaPostProcessProblem;

    static {
        initExternalMessages( Messages.class );
    }
}
