/*
 * Pairs a finished FlowPath with the indicator of how it finished, which is null when the
 * one-argument constructor is used. create gives a new path the same indicator as a prototype.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.util.IStringConstants;

public class FinishedFlowPath {

  private final FlowPath _path;
  private final FollowingElementsBuilder.FinishedPathIndicator _finishingIndicator;

  public FinishedFlowPath(FlowPath path) {
    this(path, null);
  }

  public FinishedFlowPath(
      FlowPath path,
      FollowingElementsBuilder.FinishedPathIndicator finishedPathIndicator) {
    _path = path;
    _finishingIndicator = finishedPathIndicator;
  }

  public FlowPath getFlowPath() {
    return _path;
  }

  public FollowingElementsBuilder.FinishedPathIndicator getFinishingIndicator() {
    return _finishingIndicator;
  }

  public static FinishedFlowPath create(FinishedFlowPath prototype, FlowPath newPath) {
    return new FinishedFlowPath(newPath, prototype.getFinishingIndicator());
  }

  @Override
  public String toString() {
    // A missing indicator prints as "null" in front of the path text.
    return "Indicator: " + _finishingIndicator + IStringConstants.LINE_SEPARATOR + _path.toString();
  }
}
