package com.ellelia.flowanalysis.common.util.dev;

import com.ellelia.xtest.common.profiler.DummyPerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeterId;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple wrapper for common profiler.
 */
public final class UProfiler {

  private UProfiler() {
  }

  /**
   * Creates special logger which logs execution time of specific part of code.
   * @param sName name of this meter, it use allows to easily and cheaply filter out logs when looking for
   *        specific information
   * @return non-{@code null} instance of meter that allows to track and log execution time of specific part of code.
   */
  public static PerformanceMeter getMeter(String sName) {
    // A named meter is live only when all profilers are on or when the name is in the configured
    // important list. Otherwise the shared no-op meter is returned.
    return !_ALL_PROFILERS_ENABLED && !_IMPORTANT_PROFILERS.contains(sName)
      ? TheDummyPerformanceMeter.INSTANCE
      : Profiler.getProfiler("flowanalysis.profiler.id").getMeter(PerformanceMeterId.createId(UProfiler.class, sName));
  }

  /**
   * Creates special logger which logs execution time of specific part of code.
   * <br/>
   * Special profiler used by this method is turned on when
   * preference {@link #_PROPERTY} is set to
   * {@link #_VAL_IMPORTANT} or {@link #_VAL_ALL}.
   *
   * @param sName name of this meter, it use allows to easily and cheaply filter out logs when looking for
   *        specific information
   * @return non-{@code null} instance of meter that allows to track and log execution time of specific part of code.
   */
  public static PerformanceMeter getImportantMeter(String sName) {
    // Turned on by either "important" or "all". Any other preference value gives the no-op meter.
    return !_ALL_PROFILERS_ENABLED && !_IMPORTANT_PROFILERS_ENABLED
      ? TheDummyPerformanceMeter.INSTANCE
      : Profiler.getProfiler("flowanalysis.important.profiler.id")
        .getMeter(PerformanceMeterId.createId(UProfiler.class, sName));
  }

  /**
   * Creates special logger which logs execution time of specific part of code.
   * <br/>
   * Special profiler used by this method is turned on when
   * preference {@link #_PROPERTY} is set to
   * {@link #_VAL_IMPORTANT} or {@link #_VAL_ALL}.
   *
   * @param sName name of this meter, it use allows to easily and cheaply filter out logs when looking for specific
   *        information
   * @return non-{@code null} instance of meter that allows to track and log execution time of specific part of code.
   */
  public static PerformanceMeter getRuleMeter(String sName) {
    // Uses the same enabling rule as getImportantMeter but reports to a separate rules profiler.
    return !_ALL_PROFILERS_ENABLED && !_IMPORTANT_PROFILERS_ENABLED
      ? TheDummyPerformanceMeter.INSTANCE
      : Profiler.getProfiler("flowanalysis.rules.profiler.id")
        .getMeter(PerformanceMeterId.createId(UProfiler.class, sName));
  }

  /**
   * Must run before any meter is requested. Until it runs, the important flag is on and the named
   * list is empty.
   */
  public static void initialize(ITestConfigurationServiceContext context) {
    final String sValue = context.getPreferences().getProperty(_PROPERTY, _VAL_IMPORTANT);
    _ALL_PROFILERS_ENABLED = _VAL_ALL.equalsIgnoreCase(sValue);
    _IMPORTANT_PROFILERS_ENABLED = _VAL_IMPORTANT.equalsIgnoreCase(sValue);
    // Splitting an empty list property gives a single "" entry, so in practice no named meter is
    // enabled. Names are not trimmed, so "a, b" enables " b" rather than "b".
    _IMPORTANT_PROFILERS = new HashSet<String>(Arrays.asList(
      context.getPreferences().getProperty(_IMPORTANT_LIST_PROPERTY, "").split(",")));
  }

  /**
   * @noinspection UnusedDeclaration
   */
  public static class TheDummyPerformanceMeter extends DummyPerformanceMeter {
    private TheDummyPerformanceMeter() {
    }

    /**
     * Keeps the no-op meter a singleton after deserialization.
     */
    protected Object readResolve() {
      return INSTANCE;
    }
    static TheDummyPerformanceMeter INSTANCE = new TheDummyPerformanceMeter();
    private static final long serialVersionUID = -5896151488629854816L;
  }

  private static boolean _ALL_PROFILERS_ENABLED = false;
  private static boolean _IMPORTANT_PROFILERS_ENABLED = true;
  private static Set<String> _IMPORTANT_PROFILERS = new HashSet<String>();

  private static final String _PROPERTY = "flowanalysis.profilers";
  private static final String _IMPORTANT_LIST_PROPERTY = "flowanalysis.profilers.important";

  private static final String _VAL_ALL = "all";
  private static final String _VAL_IMPORTANT = "important";
}
