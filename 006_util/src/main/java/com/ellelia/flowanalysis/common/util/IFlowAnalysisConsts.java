package com.ellelia.flowanalysis.common.util;

/**
 * Constants for FlowAnalysis.
 */
public interface IFlowAnalysisConsts {
    /**
     * Default flowanalyzer version number.
     */
    public static final String DEFAULT_ANALYZER_VERSION = "10.0.0.0B1"; //$NON-NLS-1$    
}
