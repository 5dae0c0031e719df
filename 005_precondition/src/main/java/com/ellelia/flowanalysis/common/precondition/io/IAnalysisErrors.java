package com.ellelia.flowanalysis.common.precondition.io;

/**
 * The class contains possible value for
 * {@link IPreconditionKeys#ANALYSIS_ERRORS} json field
 */
public class IAnalysisErrors {

    /**
     * The symbolic execution cannot be finished on some path due to timeout.
     */
    public static final String TIMEOUT = "TIMEOUT"; //$NON-NLS-1$
    /**
     * Bytecode instrument has failed unexpectedly and thrown exception.
     */
    public static final String SIMULATION_ERRORS = "SIMULATION_ERRORS"; //$NON-NLS-1$
    /**
     * UTA has been configured with limited number of analyzed paths. In order to get more precise results user should consider changing the
     * analysis parameters to get one path per one condition.
     */
    public static final String PATH_LIMITS = "PATH_LIMITS"; //$NON-NLS-1$
}
