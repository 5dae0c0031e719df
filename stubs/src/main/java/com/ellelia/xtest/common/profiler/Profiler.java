// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.USystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named set of {@link PerformanceMeter}s. Profilers and their meters live for the whole run; the
 * same id always gives the same profiler, the same meter id the same meter.
 * {@link ProfilerStatisticsService} prints what they measured.
 */
public final class Profiler {

  /** Setting (system property or environment variable) that turns verbose profiling on. */
  private static final String _VERBOSE_SETTING = "PROFILER_VERBOSE"; //$NON-NLS-1$

  private static final Map<String, Profiler> _PROFILERS = new ConcurrentHashMap<String, Profiler>();

  private final String _sId;
  private final Map<PerformanceMeterId, PerformanceMeter> _meters =
      new ConcurrentHashMap<PerformanceMeterId, PerformanceMeter>();

  private Profiler(String sId) {
    _sId = sId;
  }

  public static Profiler getProfiler(String sId) {
    return _PROFILERS.computeIfAbsent(sId, Profiler::new);
  }

  /**
   * @return whether the setting {@value #_VERBOSE_SETTING} is "true"
   */
  public static boolean isVerboseEnabled() {
    return USystem.isPropOrEnv(_VERBOSE_SETTING);
  }

  public PerformanceMeter getMeter(PerformanceMeterId id) {
    return _meters.computeIfAbsent(id, PerformanceMeter::new);
  }

  public PerformanceMeter getMeter(String sOwner, String sName) {
    return getMeter(new PerformanceMeterId(sOwner, sName));
  }

  String getId() {
    return _sId;
  }

  List<PerformanceMeter> getMeters() {
    return new ArrayList<PerformanceMeter>(_meters.values());
  }

  static List<Profiler> getProfilers() {
    return new ArrayList<Profiler>(_PROFILERS.values());
  }
}
