package com.ellelia.flowanalysis.common.util;

/**
 * This interface represents a unit of work (a "job").
 */
public interface IJob {
    /**
     * Executes work represented by this job.
     */
    public void execute();
}
