package com.ellelia.flowanalysis.common.util;

/**
 * Worker class used for executing jobs.
 */
public class Worker implements Parallelizer.IWorker {

    @Override
    public void doJob(Object job, String sWorkerId) {
        // Jobs that are not IJob, including null, are skipped silently.
        if(!(job instanceof IJob)) {
            return;
        }

        ((IJob)job).execute();
    }

}
