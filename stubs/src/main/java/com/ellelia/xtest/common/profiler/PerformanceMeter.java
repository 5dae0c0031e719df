// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.profiler;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures the time spent between {@link #start()} and {@link #stop()}, summed over all calls.
 * Each thread measures on its own, so one meter can be used by several threads at once; a start
 * nested in another start of the same thread belongs to the outermost pair, which alone is counted
 * as a call and timed.
 */
public class PerformanceMeter implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final int _MAX_CONTEXT_LENGTH = 200;

  private final PerformanceMeterId _id;
  private final AtomicLong _totalNanos = new AtomicLong();
  private final AtomicLong _calls = new AtomicLong();
  private volatile long _longestNanos = -1;
  private volatile String _sLongestContext = null;
  /** Per thread: { nesting depth, start time of the outermost start }; made again after deserialization. */
  private transient volatile ThreadLocal<long[]> _running;

  PerformanceMeter(PerformanceMeterId id) {
    _id = id;
  }

  /**
   * For meters that measure nothing.
   */
  protected PerformanceMeter() {
    this(null);
  }

  public void start() {
    long[] running = getRunning().get();
    if (running[0]++ == 0) {
      _calls.incrementAndGet();
      running[1] = System.nanoTime();
    }
  }

  /**
   * Ends the current thread's last {@link #start()}; a stop without start is ignored.
   */
  public void stop() {
    stopMeasure();
  }

  /**
   * Like {@link #stop()}; when the measured time is the longest single time so far, the context
   * (what was being worked on) is remembered, as text, to be shown with the statistics.
   */
  public void stop(Object context) {
    long nanos = stopMeasure();
    if (nanos > _longestNanos) {
      synchronized (this) {
        if (nanos > _longestNanos) {
          _longestNanos = nanos;
          _sLongestContext = describe(context);
        }
      }
    }
  }

  /**
   * @return the time of the ended outermost measure, or -1 when a nested or unmatched stop ended
   *         no measure
   */
  private long stopMeasure() {
    long[] running = getRunning().get();
    if (running[0] == 0) {
      return -1;
    }
    if (--running[0] != 0) {
      return -1;
    }
    long nanos = System.nanoTime() - running[1];
    _totalNanos.addAndGet(nanos);
    return nanos;
  }

  private static String describe(Object context) {
    String sContext;
    try {
      sContext = String.valueOf(context);
    } catch (RuntimeException e) {
      sContext = context.getClass().getName() + " (" + e + ')'; //$NON-NLS-1$
    }
    return sContext.length() > _MAX_CONTEXT_LENGTH ? sContext.substring(0, _MAX_CONTEXT_LENGTH) + "..." : sContext; //$NON-NLS-1$
  }

  private ThreadLocal<long[]> getRunning() {
    ThreadLocal<long[]> running = _running;
    if (running == null) {
      synchronized (this) {
        running = _running;
        if (running == null) {
          running = ThreadLocal.withInitial(() -> new long[2]);
          _running = running;
        }
      }
    }
    return running;
  }

  PerformanceMeterId getId() {
    return _id;
  }

  long getCalls() {
    return _calls.get();
  }

  long getTotalNanos() {
    return _totalNanos.get();
  }

  /**
   * @return the longest single time measured by a stop with context, -1 when none was
   */
  long getLongestNanos() {
    return _longestNanos;
  }

  String getLongestContext() {
    return _sLongestContext;
  }
}
