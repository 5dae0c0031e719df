/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * An operation that measures its own run with a performance meter.
 */
public abstract class SelfMeasuringOperation {

    private final PerformanceMeter _meter;

    /**
     * @param meter the meter that times every {@link #measuredRun()}
     */
    protected SelfMeasuringOperation(PerformanceMeter meter) {
        _meter = meter;
    }

    /**
     * The work of the operation.
     */
    public abstract void run() throws Exception;

    /**
     * Runs the operation with the meter started; the meter is stopped also when the run throws.
     */
    public void measuredRun() throws Exception {
        _meter.start();
        try {
            run();
        } finally {
            _meter.stop();
        }
    }
}
