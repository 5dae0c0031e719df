package com.ellelia.flowanalysis.common.util;

import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Iterator;
import java.util.Properties;

/**
 * Parallelizer is used be client to control processing jobs
 * in various modes, according to requested parallelism.
 * Client instantiates parallelizer with
 * <ul>
 * <li>Iterator providing for jobs</li>
 * <li>IWorker that actually does processing of jobs</li>
 * </ul>
 * and requests parallelizer to run.
 * <br>
 * Parallelizer is activated on same thread, that is,
 * method 'run' is blocking and returns only after
 * all jobs are processed.<br>
 * <br>
 * Once activated, parallelizer creates as many " streams" ,(JobStream class)
 * as needed to process jobs in parallel (return value of method 'getMaxWorkers').
 * <br>
 * Each stream is active on separate thread and concurently processes one
 * job in available steam of jobs, i.e.
 * 
 * for all jobs in jobs {
 *   // in parallel
 *   iWorker.doJob(job);
 *   job {
 *     // atomically
 *     semaphore.acquire()
 *     job = jobs.next()
 *     semaphore.release()
 *   }
 * }
 * 
 */
public class Parallelizer {
    /**
     * Number of job being processed.
     */
    private int _iCurrentJob = 0;

    /**
     * Counter of parallel process streams.
     */
    private int _iMaxWorkers = 0;

    /**
     * Iterator providing access to jobs,
     * set via constructors' argument.
     */
    private Iterator<Object> _jobs = null;

    /**
     * Worker is provided by client at construction time,
     * see constructors' argument.
     */
    private IWorker _iWorker = null;

    /**
     * Recognized values are Manual and Disabled, matched ignoring case; anything else means
     * automatic.
     */
    private static final String MODE_KEY = "parallel.mode"; //$NON-NLS-1$

    private static final String MAX_WORKERS_KEY = "parallel.max_threads";//$NON-NLS-1$

    /**
     * When present, this setting is taken exactly as given; processor count and license limits are
     * skipped, and an unparsable value means 1.
     */
    private static final String DOTTEST_MAX_WORKERS_KEY = "com.ellelia.xtest.common.parallelmax_threads";//$NON-NLS-1$

    /**
     * Creates new parallelizer.
     * @param jobs Iterator providing for jobs to be processed, not null.
     * @param worker Worker that will actually process provided jobs, not null.
     * @param context Service context used to acquire license service and System service.
     * Provided jobs will be processed in as many parallel streams as defined by user preferences.
     */
    public Parallelizer(Iterator<Object> jobs, IWorker worker, IParasoftServiceContext context) {
        Properties config = context.getPreferences();

        _jobs = jobs;
        _iWorker = worker;

        final String sDottestMaxWorkers = config.getProperty(DOTTEST_MAX_WORKERS_KEY);
        if(sDottestMaxWorkers != null) {//explicit max threads preference
            try {
                // A zero or negative value here makes run start no streams, so no job is
                // processed.
                _iMaxWorkers = Integer.parseInt(sDottestMaxWorkers);
            } catch(NumberFormatException exc) {
                Logger.INSTANCE.error(exc);
                _iMaxWorkers = 1;
            }
        } else {//user's configuration
            final String sMode = config.getProperty(MODE_KEY);
            if("Manual".equalsIgnoreCase(sMode)) { //$NON-NLS-1$
                String sMaxWorkers = config.getProperty(MAX_WORKERS_KEY);

                if(sMaxWorkers != null) {
                    try {
                        _iMaxWorkers = Integer.parseInt(sMaxWorkers);
                    } catch(NumberFormatException exc) {
                        // An unparsable value leaves 0, which falls through to the processor count
                        // below.
                        Logger.INSTANCE.error(exc);
                    }
                }
            } else if("Disabled".equalsIgnoreCase(sMode)) {
                _iMaxWorkers = 1;
            }

            // Manual without a valid positive value, or automatic mode, uses one worker per
            // available processor.
            if(_iMaxWorkers <= 0) {
                _iMaxWorkers = URuntime.availableProcessors();
            }

            if(_iMaxWorkers <= 0) {
                _iMaxWorkers = 1;
            }

            ISystemService systemService = (ISystemService) ServiceUtil.getService(ISystemService.class, context);
            // don't restrict number of workers when controlled by IDE
            if(systemService == null || !systemService.isIdeControlled()) {
                ILicenseService license = ServiceUtil.getLicenseService(context);
                if(license != null) {
                    int licenseLimit = license.getLimit("Max-Parallel-Jobs-Value"); //$NON-NLS-1$
                    // A negative limit means unlimited; a limit of 0 would leave no workers at
                    // all.
                    if(licenseLimit >= 0 && _iMaxWorkers > licenseLimit) {
                        Logger.INSTANCE.info("Applying workers license limit to: " + licenseLimit); //$NON-NLS-1$
                        _iMaxWorkers = licenseLimit;
                    }
                } else {
                    UTLoggerWrapper.warn(Logger.INSTANCE,
                            "Cannot acquire license service while applying max workers license limit, setting that limit to: 4"); //$NON-NLS-1$
                    // Without a license service the count is capped at 4, e.g. 16 processors give
                    // 4 workers.
                    if(_iMaxWorkers > 4) {
                        _iMaxWorkers = 4;
                    }
                }
            }
        }

        UTLoggerWrapper.debug(Logger.INSTANCE, "Parallelizer: using " + _iMaxWorkers + " parallel jobs"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Starts parallel processing of provided jobs.
     * This method is blocking, does not returns until all streams
     * finish processing their jobs.
     */
    public void run() {
        // One thread per worker, all started before any join, so they run concurrently.
        JobStream[] aJobStreams = new JobStream[_iMaxWorkers];

        for(int i = 0; i < aJobStreams.length; i++) {
            aJobStreams[i] = new JobStream("[Stream " + (i + 1) + '/' + aJobStreams.length + ']'); //$NON-NLS-1$
            aJobStreams[i].start();
        }

        for(int i = 0; i < aJobStreams.length; i++) {
            try {
                aJobStreams[i].join();
            } catch(InterruptedException exc) {
                // An interrupt while waiting skips that stream's join, so run may return before it
                // finishes.
                Logger.INSTANCE.error(exc);
            }
        }
    }

    /**
     * Returns number of streams that are concurrently processing jobs.
     * 
     * @return
     * Number of processing streams, defines 
     * number of jobs processed concurrently.
     */
    public int getMaxWorkers() {
        return _iMaxWorkers;
    }

    /**
     * Returns first available job, guarantees to return all
     * available job atomically.
     * This method is thread-safe, ensures that each job is provided to
     * only one caller (JobStream).
     * 
     * @return
     * Job info if job is available, <code>null</code> otherwise.
     */
    private synchronized JobInfo getNextJob() {
        if(_jobs.hasNext()) {
            // Job numbers start at 1 and are unique across all streams.
            _iCurrentJob++;

            JobInfo jobInfo = new JobInfo();
            jobInfo._job = _jobs.next();
            jobInfo._sJobId = "[Job " + _iCurrentJob + ']'; //$NON-NLS-1$

            return jobInfo;
        }

        return null;
    }

    /**
     * Worker that actually does some work.
     */
    public interface IWorker {
        /**
         * Executes provided job.
         * 
         * @param job
         * Job to be executed.
         * @param sWorkerId
         * Client may use this id to identify worker in
         * some log.
         */
        void doJob(Object job, String sWorkerId);
    }

    /**
     * Stream of processes concurrently doing
     * jobs. Many streams started together at
     * the same time makes 'stream of streams',
     * which is actually parallelism processor
     * engine.
     * <br>
     * Once started, stream continuously runs for
     * the entire life until returns when no more jobs
     * in jobs list are available.
     */
    private class JobStream extends Thread {

        private String _sName = null;

        /**
         * Creates new process stream that at
         * time of start will process jobs in same
         * order jobs are returned by job iterator.
         * 
         * @param sName
         * Stream name, something to identify this stream,
         * to introducing layer of small indirection to
         * overall processing engine.
         */
        JobStream(String sName) {
            _sName = sName;
        }

        /**
         * Thread's entry point.
         * <br>
         * Loops over list of jobs, gets first 
         * available job and tells worker to
         * execute it, until there are jobs to do.
         */
        @Override
        public void run() {
            // A throwable from a worker is logged and this stream goes on with the next job.
            try {
                JobInfo job = getNextJob();

                while(job != null) {
                    try {
                        _iWorker.doJob(job.getJob(), _sName + job.getJobId());
                    } catch(Throwable thr) {
                        Logger.INSTANCE.error(thr);
                    }
                    job = getNextJob();
                }
            } catch(Throwable thr) {
                Logger.INSTANCE.error(thr);
            }
        }
    }

    /**
     * Job info wraps any job provided by job iterator
     * and makes it shareable over parallel process streams.
     * In some way it is JobStream semaphore.
     * 
     * @see #getNextJob()
     */
    private static class JobInfo {
        /**
         * String id for job used mostly for logging.
         */
        String _sJobId = null;
        /**
         * Job to be executed, as obtained from 
         * jobs iterator.
         */
        Object _job = null;

        /**
         * Returns id of job, possibly to be used in logs.
         * 
         * @return
         * Job id string.
         */
        String getJobId() {
            return _sJobId;
        }

        /**
         * Returns job to be executed, as obtained from
         * jobs iterator.
         * 
         * @return
         * Job to be executed.
         */
        Object getJob() {
            return _job;
        }
    }
}
