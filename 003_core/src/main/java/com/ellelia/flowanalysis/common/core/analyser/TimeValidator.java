package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * This class measures the time and/or number of simulation ticks spend in
 * timed-out hot spot and signals whether the analysis time out should be
 * performed. The class also maintains the statistics of occurred time outs.
 */
public class TimeValidator implements ITimeValidator {

  /** Start time. */
  private long _hotSpotTime = -1;

  /** Maximal time in time units (ms) that analysis is allowed to spend analyzing the problematic spot. */
  private int _maxElapsedTime;

  /** Total time (100%) which is the sum of two analysis phases (looking for violation and for its completion). */
  private final int _totalTime;

  /** Maximal number of program instructions that will be interpreted (simulated) in analysis phase (looking for violation and for its completion). */
  private int _maxElapsedTicks;

  /**
   * Total number of instructions (100%) which is the sum of two analysis phases
   * (looking for violation and for its completion).
   */
  private final int _totalTicks;

  /** TimeValidatorLogger quickly outputs information about failed timeouts. */
  private TimeValidatorLogger _logger = null;

  /** Number of ticks already spend during analysis. */
  private int _ticks = 0;

  /** Statics fields. */
  private static boolean _loggLocked = false;
  /**
   * Filled only by logStatistics; it stays null before that runs.
   */
  private static String[] _timeoutMessage;
  private static List<Pair<Long, Integer>> _timeoutStatistics = new ArrayList<>();

  private PathBuildingInstruction _limitReachedIndicator = PathBuildingInstruction.CONTINUE_PATH;

  /**
   * Constructs an instance of this class with given values of time limits.
   *
   * @param timeoutTime Total time (100%) which is the sum of two analysis phases
   *                    (looking for violation and for its completion).
   * @param timeoutTicks Total number of instructions (100%) which is the sum of two
   *                     analysis phases (looking for violation and for its completion).
   */
  public TimeValidator(int timeoutTime, int timeoutTicks) {
    _totalTime = timeoutTime;
    _maxElapsedTime = timeoutTime;
    _totalTicks = timeoutTicks;
    _maxElapsedTicks = timeoutTicks;
  }

  /**
   * Overrided method, which signals whether the time limit of path building is reached.
   */
  @Override
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    updateLimitReachedIndicator();
    return _limitReachedIndicator;
  }

  /**
   * Signals time limit.
   */
  @Override
  public boolean isTimeLimitReached() {
    updateLimitReachedIndicator();
    return _limitReachedIndicator == PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME ;
  }

  /**
   * Method should be called prior to processing of each suspicious point.
   */
  @Override
  public void startViolationSearchPhase(IRuleDescriptor descriptor, IControlFlowElement element, int bareSearchPart) {
    // bareSearchPart is a percentage of the totals; for example, 10000 ms and 40 gives a 4000 ms
    // limit for the search phase. Integer multiplication happens before division, so very large
    // totals can overflow int.
    _maxElapsedTime = _totalTime * bareSearchPart / 100;
    _maxElapsedTicks = _totalTicks * bareSearchPart / 100;
    _logger = new TimeValidatorLogger(descriptor, element);
    _hotSpotTime = System.currentTimeMillis();
    _ticks = 0;
    _limitReachedIndicator = PathBuildingInstruction.CONTINUE_PATH;
  }

  /**
   * Method should be called after the existence of a violation has been proven and before start of the hunt for its completion.
   */
  @Override
  public void startViolationCompletionPhase() {
    // The completion phase gets whatever the search phase did not use; 10000 ms total with 4000 ms
    // for search leaves 6000 ms. This relies on startViolationSearchPhase having set the
    // search-phase limits first, so a second call here without a new search phase would flip the
    // limits back.
    _maxElapsedTime = _totalTime - _maxElapsedTime;
    _maxElapsedTicks = _totalTicks - _maxElapsedTicks;
    _hotSpotTime = System.currentTimeMillis();
    _ticks = 0;
    _limitReachedIndicator = PathBuildingInstruction.CONTINUE_PATH;
  }

  @Override
  public boolean isNotNull() {
    return true;
  }

  /**
   * If time is elapsed signal it through callback.
   * @param elapsedTime Elapsed time.
   */
  private void timeElapsed(long elapsedTime) {
    _limitReachedIndicator = PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME;

    // The logger is null until startViolationSearchPhase runs, so a timeout before the first
    // search phase is recorded without a report.
    if (_logger != null) {
      _logger.report(elapsedTime, _maxElapsedTime, _ticks);
    }

    addStatistics(elapsedTime, _ticks);
  }


  /**
   * Updates time and tick counters and sets correct value to _limitReachedIndicator.
   * A total limit of -1 means that the limit is not used.
   */
  private void updateLimitReachedIndicator() {
    // Once the indicator has left CONTINUE_PATH, counting stops, so timeElapsed runs and
    // statistics are added at most once per phase.
    if (_limitReachedIndicator == PathBuildingInstruction.CONTINUE_PATH) {
      // Every pathGrown and isTimeLimitReached call counts as a tick, including polling calls that
      // do not grow a path.
      _ticks++;

      // Ticks take priority. When both totals are set, only the tick limit is checked and elapsed
      // time is ignored. When both are -1, no limit is ever reached.
      if (_totalTicks != -1) {
        if (_ticks >= _maxElapsedTicks) {
          timeElapsed(System.currentTimeMillis()
              - _hotSpotTime);
        }
      } else if (_totalTime != -1) {
        long elapsedTime = System.currentTimeMillis()
            - _hotSpotTime;
        if (elapsedTime >= _maxElapsedTime) {
          timeElapsed(elapsedTime);
        }
      }
    }
  }

  /**
   * Adds the given information about time and number of simulation ticks to the global static timeout statistics.
   */
  private static void addStatistics(long elapsedTime, int elapsedTicks) {
    // Statistics are shared by all instances, so additions are synchronized on the class.
    // logStatistics and getNumberOfTimeouts read the list without this lock.
    synchronized (TimeValidator.class) {
      _timeoutStatistics.add(new Pair<>(elapsedTime, elapsedTicks));
    }
  }

  /**
   * Logs all collected timeout statistics and stores the resulting messages.
   * Timeout statistics are accumulated by {@link TimeValidator#addStatistics(long, int)}.
   */
  public static void logStatistics() {
    // The message array is replaced on every call. When there are no timeouts, both entries stay
    // null.
    _timeoutMessage = new String[2];
    Logger.INSTANCE.info(_timeoutStatistics.size()
                         + " timeouts occured.");

    // if there were no timeouts, don't bother counting
    if (_timeoutStatistics.size() == 0) {
      return;
    }

    boolean bTimeStrategy = "time".equals(FAGlobalProperties.INSTANCE.getHotSpotTimeoutStrategy());
    int timeoutValue = bTimeStrategy ? FAGlobalProperties.INSTANCE.getHotSpotTimeoutTimeValue()
        : FAGlobalProperties.INSTANCE.getHotSpotTimeoutTicksValue();

    // log statistics and count statistics for alternative time out strategy

    double sumAlternativeTimeout = 0;
    int index = 0;
    for (Pair<Long, Integer> entry : _timeoutStatistics) {
      long time = entry.getFirst();
      int ticks = entry.getSecond();

      Logger.INSTANCE.info("#" + index + ": " + time
                           + "ms, " + ticks + " ticks");

      if (bTimeStrategy) {
        // calculate ticks corresponding to the timeout
        // the time timeout strategy was used - calculating from this case
        // rounding is done at the end
        sumAlternativeTimeout += (timeoutValue * 1.0 / time) * ticks;
      } else {
        // calculate time corresponding to the timeout
        // the ticks strategy was used - calculating from this case
        // rounding is done at the end
        sumAlternativeTimeout += (timeoutValue * 1.0 / ticks) * time;
      }

      index++;
    }

    // calculate corresponding timeout in the other timeout strategy
    if (bTimeStrategy) {
      // The result is the average of the scaled values. Math.round of NaN gives 0, and of infinity
      // gives Long.MAX_VALUE.
      long correspondingTimeoutTicks = Math
          .round(sumAlternativeTimeout
                 / _timeoutStatistics.size());

      // save messages
      String msgTime = UFormat.format(
          com.ellelia.flowanalysis.common.core.checker.Messages.FaTimeStrategy_TIME,
          new Object[] {timeoutValue / 1000});
      String msgInstruction = UFormat.format(
          com.ellelia.flowanalysis.common.core.checker.Messages.FaTimeStrategy_INSTRUCTIONS,
          new Object[] {correspondingTimeoutTicks});

      // logger info
      Logger.INSTANCE.info(msgTime);
      Logger.INSTANCE.info(msgInstruction);

      // keep messages for getMessages()
      _timeoutMessage[0] = msgTime;
      _timeoutMessage[1] = msgInstruction;
    } else {
      // the instructions strategy was used - calculating rounded to seconds
      long correspondingTimeoutSec = Math
          .round(sumAlternativeTimeout
                 / _timeoutStatistics.size() / 1000.0);

      String msgInstruction = UFormat.format(com.ellelia.flowanalysis.common.core.checker.Messages.FaInstrStrategy_INSTRUCTIONS,
                                             new Object[] {timeoutValue});

      String msgTime = UFormat.format(com.ellelia.flowanalysis.common.core.checker.Messages.FaInstrStrategy_TIME,
                                      new Object[] {correspondingTimeoutSec});

      // log info
      Logger.INSTANCE.info(msgInstruction);
      Logger.INSTANCE.info(msgTime);

      // keep messages for getMessages()
      _timeoutMessage[0] = msgInstruction;
      _timeoutMessage[1] = msgTime;
    }
  }

  // ///////////////////////////////////////////////
  // CLASSES
  // ///////////////////////////////////////////////

  /**
   * Logger that quickly outputs information about failing simulation.
   */
  private static final class TimeValidatorLogger {
    /** Rule to which message was sent. */
    private final IRuleDescriptor _descriptor;
    /* Element with failed simulation. */
    private final IControlFlowElement _element;
    private final static String _MESSAGE_PATTERN = "{0} ({1}, {2}, {3}): processing time limit reached for suspicious point: {4}"; //$NON-NLS-1$

    /* Constructor. */
    private TimeValidatorLogger(IRuleDescriptor descriptor, IControlFlowElement element) {
      _descriptor = descriptor;
      _element = element;
    }

    private void report(long elapsedTime, long maxElapsedTime, int ticks) {
      // Get unique rule id
      String sRuleCompleteId = _descriptor.getRuleDescription().getRuleId();
      // Logger info
      Logger.INSTANCE.info(UFormat.format(_MESSAGE_PATTERN,
                                          new Object[] {
                                              sRuleCompleteId,
                                              Long.valueOf
                                                  (elapsedTime),
                                              Long.valueOf
                                                  (maxElapsedTime),
                                              Integer.valueOf
                                                  (ticks),
                                              _element}));
    }
  }

  public static String[] getMessages() {
    return _timeoutMessage;
  }

  // ///////////////////////////////////////////////
  // ACCESSORS
  // ///////////////////////////////////////////////

  /**
   * Locks logging.
   */
  public static void lockLogging() {
    _loggLocked = true;
  }

  public static void unlockLogging() {
    _loggLocked = false;
  }

  public static boolean isLoggLocked() {
    return _loggLocked;
  }

  // ///////////////////////////////////////////////
  // GLOBAL INFORMATION FUNCTIONS
  // ///////////////////////////////////////////////

  /**
   * Returns number of occurred timeouts in whole flow analysis.
   *
   * @return Number of timeouts.
   */
  public static int getNumberOfTimeouts() {
    return _timeoutStatistics.size();
  }

}
