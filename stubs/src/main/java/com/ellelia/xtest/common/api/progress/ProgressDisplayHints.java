// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * How a task's progress is shown.
 */
public class ProgressDisplayHints {

  /** Severity of the task's start message and of its ticks. */
  public MessageSeverity severity = MessageSeverity.NORMAL;

  /** Severity of the task's end message. */
  public MessageSeverity taskEndedSeverity = MessageSeverity.NORMAL;

  /** Whether ticks are not shown at all. */
  public boolean bSuppressTicks = false;

  /** Whether a tick is shown only when it brings the task into a next tenth of its work. */
  public boolean bShowTicksInIntervals = false;

  /**
   * @return hints with the given severity for the task's start message and ticks, other hints at
   *         their defaults
   */
  public static ProgressDisplayHints severity(MessageSeverity severity) {
    ProgressDisplayHints hints = new ProgressDisplayHints();
    hints.severity = severity;
    return hints;
  }
}
