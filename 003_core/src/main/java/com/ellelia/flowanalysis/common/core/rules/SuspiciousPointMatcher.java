package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;

import java.util.ArrayList;

/**
 * This class is a generic base for implementing logic responsible for
 * matching "suspicious points" inside the CFE.
 * 
 */
public abstract class SuspiciousPointMatcher extends RuleListener {

  /**
   * Constructs new {@link SuspiciousPointMatcher} object with specified rule simulation state.
   * @param ruleState rule simulation state.
   */
  protected SuspiciousPointMatcher(RuleState ruleState) {
    super(ruleState);
  }

  public void postSimulation(IPathElement pathElement) {
    RuleState state = getState();
    // Violation search is activated only while this listener is active and its point has been
    // matched.
    if (state.isActive(this) && suspiciousPointFound()) {
      state.activateViolationSearch();
    }
  }

  public PresentationInformation getPresentation() {
    return new PresentationInformation(getPointDescription(), getPresentationTrackedSet());
  }

  /**
   * Returns 'Cause Point' message.
   * @return 'Cause Point' message.
   */
  protected abstract String getPointDescription();

  /**
   * @return true if suspicious point has been reached.
   */
  public boolean suspiciousPointFound() {
    RuleState state = getState();
    ArrayList<TrackedSet> aTrackedSets = state.getTrackedSetsArrayList();
    // Any non-empty tracked set counts as reaching the point; otherwise the result depends on an
    // existing violation or on this listener being inactive.
    for (TrackedSet trackedSet : aTrackedSets) {
      if (!trackedSet.isEmpty( )) {
        return true;
      }
    }
    return hasViolation( ) || !state.isActive(this);
  }

}
