// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.profiler;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.List;

/**
 * Prints what the {@link Profiler}s measured.
 */
public class ProfilerStatisticsService {

  private final PrintStream _out;

  /**
   * A service printing to the standard output.
   */
  public ProfilerStatisticsService() {
    _out = System.out;
  }

  /**
   * Prints, for every profiler and each of its meters that was started, the number of calls, the
   * total time and the mean time per call (and the longest single time with what it was spent on, when
   * known); profilers by id, meters by total time, longest first.
   */
  public void dumpProfilerStatistics() {
    List<Profiler> profilers = Profiler.getProfilers();
    profilers.sort(Comparator.comparing(Profiler::getId));
    for (Profiler profiler : profilers) {
      List<PerformanceMeter> meters = profiler.getMeters();
      meters.removeIf(meter -> meter.getCalls() == 0);
      if (meters.isEmpty()) {
        continue;
      }
      meters.sort(Comparator.comparingLong(PerformanceMeter::getTotalNanos).reversed());
      _out.println("Profiler " + profiler.getId() + ":"); //$NON-NLS-1$ //$NON-NLS-2$
      for (PerformanceMeter meter : meters) {
        long calls = meter.getCalls();
        double totalMs = meter.getTotalNanos() / 1e6;
        _out.println(String.format("  %s: %d calls, %.3f ms total, %.3f ms per call", //$NON-NLS-1$
            meter.getId(), Long.valueOf(calls), Double.valueOf(totalMs), Double.valueOf(totalMs / calls)));
        if (meter.getLongestNanos() >= 0) {
          _out.println(String.format("    longest: %.3f ms for %s", //$NON-NLS-1$
              Double.valueOf(meter.getLongestNanos() / 1e6), meter.getLongestContext()));
        }
      }
    }
    _out.flush();
  }
}
