/*
 * Collects per-rule statistics about how flow paths end during path building and formats them as a
 * log table. Path-builder callbacks map each path to a rule id taken from the RuleListeners under
 * its simulation listener, then either increment a finished count or record which validator class
 * cancelled it. A path watched by several rules is booked under one shared composite key. getLog
 * folds idle composite members into that entry, sorts the available rules and prints either a
 * per-rule table (mode "rule") or a short summary. The callbacks are synchronized; getLog and
 * start are not.
 */
package com.ellelia.flowanalysis.common.core.checker.dev;

import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.TimeValidator;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.PathsNumberValidator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.util.IStringConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PathsInfoCollector extends PathBuilderListener {

  /**
   * Maps a rule id, or the composite key, to per-validator cancellation counts.
   */
  private final Map<String, CancelledPath> _cancelledPathsCount = new HashMap<String, CancelledPath>();

  /**
   * Rule ids booked under the composite key: filled from the first multi-rule path seen, then
   * extended with idle members by compressCompositeRulesWhichDidNotRun.
   */
  private List<String> _compositeRulesId = new ArrayList<String>();
  /**
   * Rule ids set through setCompositeRulesId; only read when deciding which idle rules join the
   * composite entry.
   */
  private List<String> _startCompositeRulesId = new ArrayList<String>();
  private Map<String, Integer> _finishedPathsCount = new HashMap<String, Integer>();
  private List<String> _availableRulesId = new ArrayList<String>();

  private static final String _COMPOSITE_RULE = "COMPOSITE RULES";
  private static boolean _IS_MODE_RULE = false;

  /**
   * Any mode other than exactly "rule", including null, selects the short summary log.
   */
  public PathsInfoCollector(String mode) {
    _IS_MODE_RULE = "rule".equals(mode);
  }

  /**
   * The list is stored by reference, and getLog sorts it in place.
   */
  public void setAvailableRulesId(List<String> availableRulesId) {
    this._availableRulesId = availableRulesId;
  }

  public void setCompositeRulesId(List<String> compositeRulesId) {
    this._startCompositeRulesId = compositeRulesId;
  }

  @Override
  synchronized public void pathFinished(FinishedFlowPath finishedFlowPath) {
    finishPath(getRuleIdFromFlowPath(finishedFlowPath.getFlowPath()));
  }

  @Override
  synchronized public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
    // A cancellation with the FINISH instruction is counted as a finished path, not as a validator
    // trigger.
    if (cancellingStatus == PathBuildingInstruction.FINISH) {
      finishPath(getRuleIdFromFlowPath(path));
    }
    else {
      pathCancelled(path, cancellingValidator);
    }
  }

  @Override
  synchronized public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
    if (cancelledPaths != null) {
      // Only the first path of the batch is recorded, so one batch cancellation adds one to the
      // count of the cancelling validator.
      FlowPath path = cancelledPaths.get(0);
      pathCancelled(path, cancellingValidator);
    }
  }

  private void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator) {
    String ruleId = getRuleIdFromFlowPath(path);
    // Paths with no rule listener are not counted anywhere.
    if (ruleId == null) {
      return;
    }
    CancelledPath previousValue = _cancelledPathsCount.get(ruleId);
    if (previousValue == null) {
      previousValue = new CancelledPath();
    }
    previousValue.recordValidatorTriggered(cancellingValidator);
    _cancelledPathsCount.put(ruleId, previousValue);
  }

  /**
   * Example: the first finished path of a rule stores 1, the second stores 2.
   */
  private void finishPath(String ruleId) {
    if (ruleId == null) {
      return;
    }
    Integer previousValue = _finishedPathsCount.get(ruleId);
    _finishedPathsCount.put(ruleId, previousValue == null ? 1 : previousValue + 1);
  }

  /**
   * Only the counters are reset; the composite membership list and the available rule list are
   * kept.
   */
  void start() {
    _cancelledPathsCount.clear();
    _finishedPathsCount.clear();
  }

  /**
   * Summary used outside "rule" mode: the four totals only, with no per-rule rows.
   */
  private String getSimpleLog(int fully, int length, int count, int timeout) {
    String NL = IStringConstants.LINE_SEPARATOR;
    StringBuilder sbLog = new StringBuilder();
    sbLog.append(NL);
    sbLog.append("-----------------------------------------").append(NL);
    sbLog.append("Flow Analysis analyzed paths statistics").append(NL);
    sbLog.append("-----------------------------------------").append(NL);
    sbLog.append("Paths fully analyzed       : ").append(fully).append(" times").append(NL);
    sbLog.append("Path length limit triggered: ").append(length).append(" times").append(NL);
    sbLog.append("Path count limit triggered : ").append(count).append(" times").append(NL);
    sbLog.append("Timeout triggered          : ").append(timeout).append(" times").append(NL);
    sbLog.append("-----------------------------------------").append(NL);
    sbLog.append(NL);
    return sbLog.toString();
  }

  /**
   * Adds rules of the composite rules which did not trigger anything to the composite rules collection,
   * so that they are reported together under the composite rules entry.
   */
  private void compressCompositeRulesWhichDidNotRun() {
    boolean bCompressed = false;
    for (String ruleId : _availableRulesId) {
      if (_startCompositeRulesId.contains(ruleId) && !_compositeRulesId.contains(ruleId)) {
        if (!_finishedPathsCount.containsKey(ruleId)
            && getPathLengthValidatorTriggerCount(ruleId) == 0
            && getPathsNumberValidatorTriggerCount(ruleId) == 0
            && getTimeValidatorTriggerCount(ruleId) == 0) {
                 _compositeRulesId.add(ruleId);
          bCompressed = true;
        }
      }
    }
    // The marker makes getLog print the composite row and member list even when no path was booked
    // under the composite key.
    if (bCompressed && !_finishedPathsCount.containsKey(_COMPOSITE_RULE)) {
      // Putting 0 is only a marker that a composite entry exists; it keeps any count already
      // recorded under the composite key.
      _finishedPathsCount.put(_COMPOSITE_RULE, 0);
    }
  }

  public String getLog() {
    // Must run before the loop below, because it decides which rules are skipped as composite
    // members.
    compressCompositeRulesWhichDidNotRun();

    int summaryFully = 0;
    int summaryLength = 0;
    int summaryCount = 0;
    int summaryTimeout = 0;

    String NL = IStringConstants.LINE_SEPARATOR;
    String line = "----------------------------------------------------------------------------------------------------------";
    String innerLine = "----------------------------+---------------------+-------------------+------------------+----------------";
    // Widths match the header columns; %n ends each row with the platform line separator.
    String format = "| %-25s | %-19d | %-17d | %-16d | %-13d |%n";
    StringBuilder stringBuilder = new StringBuilder(NL + line + NL + NL);
    stringBuilder.append("                               Flow Analysis analyzed paths statistics" + NL + NL + line + NL);
    stringBuilder.append("|          Rule ID          | Path fully analyzed | Path length limit | Path count limit | Path timeouts |" + NL);

    Collections.sort(_availableRulesId);

    for (String ruleId : _availableRulesId) {
      // Composite members are skipped below, so their own counts never reach the summary;
      // composite activity enters once, through the composite entry.
      int value = _finishedPathsCount.containsKey(ruleId) ? _finishedPathsCount.get(ruleId) : 0;
      if (_compositeRulesId.contains(ruleId)) {
        continue;
      }
      if (_IS_MODE_RULE) {
        stringBuilder.append(innerLine + NL);
        String data = String.format(format, ruleId, value
          , getPathLengthValidatorTriggerCount(ruleId)
          , getPathsNumberValidatorTriggerCount(ruleId)
          , getTimeValidatorTriggerCount(ruleId));
        stringBuilder.append(data);
      }
      summaryFully += value;
      summaryLength += getPathLengthValidatorTriggerCount(ruleId);
      summaryCount += getPathsNumberValidatorTriggerCount(ruleId);
      summaryTimeout += getTimeValidatorTriggerCount(ruleId);
    }
    // The composite entry is added to the totals in both modes, but printed as a row only in
    // "rule" mode.
    if (_finishedPathsCount.containsKey(_COMPOSITE_RULE)) {
      int value = _finishedPathsCount.get(_COMPOSITE_RULE);
      summaryFully += value;
      summaryLength += getPathLengthValidatorTriggerCount(_COMPOSITE_RULE);
      summaryCount += getPathsNumberValidatorTriggerCount(_COMPOSITE_RULE);
      summaryTimeout += getTimeValidatorTriggerCount(_COMPOSITE_RULE);
      if (_IS_MODE_RULE) {
        String compositeRuleData = String.format(format, _COMPOSITE_RULE, value
          , getPathLengthValidatorTriggerCount(_COMPOSITE_RULE)
          , getPathsNumberValidatorTriggerCount(_COMPOSITE_RULE)
          , getTimeValidatorTriggerCount(_COMPOSITE_RULE));
        stringBuilder.append(innerLine + NL);
        stringBuilder.append(compositeRuleData);
      }
    }

    stringBuilder.append(innerLine + NL);

    String summary = String.format(format, "SUMMARY", summaryFully, summaryLength, summaryCount, summaryTimeout);
    stringBuilder.append(summary + line + NL);

    if (_IS_MODE_RULE && _finishedPathsCount.containsKey(_COMPOSITE_RULE)) {
      stringBuilder.append("COMPOSITE RULES contains: ");
      for (String id : _compositeRulesId) {
        stringBuilder.append(id + ", ");
      }
      // Strips the ", " left after the last listed member.
      String stringToReturn = stringBuilder.toString().replaceAll(", $", "");
      stringToReturn += NL + NL;
      return stringToReturn;
    }
    if (_IS_MODE_RULE) {
      return stringBuilder.toString();
    }
    return getSimpleLog(summaryFully, summaryLength, summaryCount, summaryTimeout);
  }

  private String getRuleIdFromFlowPath(FlowPath flowPath) {
    List<String> ruleIds = new ArrayList<String>();
    // Rule ids come only from RuleListeners directly inside a CompositeSimulationListener; any
    // other listener type yields null.
    if (flowPath.getSimulationContext().getListener() instanceof CompositeSimulationListener) {
      CompositeSimulationListener listeners = (CompositeSimulationListener) flowPath.getSimulationContext().getListener();
      for (ISimulationListener listener : listeners.getListeners()) {
        if (listener instanceof RuleListener) {
          IRuleDescriptor descriptor = ((RuleListener) listener).getState().getEnforcer().getDescriptor();
          ruleIds.add(descriptor.getRuleDescription().getRuleId());
        }
      }
    }
    if (ruleIds.isEmpty()) {
      return null;
    } else if (ruleIds.size() > 1) {
      if (_compositeRulesId.size() == 0) {
        // Membership is taken from the first multi-rule path only; later paths with a different
        // rule set are still booked under the same key.
        _compositeRulesId = new ArrayList<String>(ruleIds);
      }
      return _COMPOSITE_RULE;
    } else {
      return ruleIds.get(0);
    }
  }

  /* package */int getPathLengthValidatorTriggerCount(String ruleId) {
    return getValidatorTriggerCount(ruleId, PathLengthValidator.class);
  }

  private int getPathsNumberValidatorTriggerCount(String ruleId) {
    return getValidatorTriggerCount(ruleId, PathsNumberValidator.class);
  }

  private int getTimeValidatorTriggerCount(String ruleId) {
    return getValidatorTriggerCount(ruleId, TimeValidator.class);
  }

  /**
   * Counts are keyed by exact class name, so a cancellation recorded by a subclass of these
   * validators is not included here.
   */
  private int getValidatorTriggerCount(String ruleId, Class<?> validatorClass) {
    CancelledPath cancelledPath = _cancelledPathsCount.get(ruleId);
    if (cancelledPath == null) {
      return 0;
    }
    Integer value = cancelledPath.getCancelledPaths().get(validatorClass.getName());
    return value == null ? 0 : value;
  }



//---------------------------------------------------------------------------------------------------------------------
// static inner classes

  private static class CancelledPath {

    Map<String, Integer> cancelledPaths = new HashMap<String, Integer>();

    public void recordValidatorTriggered(IPathGrowthListener cancellingValidator) {
      // Keyed by the runtime class name of the validator that cancelled the path.
      String sValidator = cancellingValidator.getClass().getName();
      Integer count = cancelledPaths.get(sValidator);
      cancelledPaths.put(sValidator, count == null ? 1 : count + 1);
    }

    public Map<String, Integer> getCancelledPaths() {
      return cancelledPaths;
    }
  }

}
