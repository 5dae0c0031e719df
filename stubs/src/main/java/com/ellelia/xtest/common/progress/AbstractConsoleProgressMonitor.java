// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;

/**
 * Progress monitor whose events are written as text lines by console receivers.
 */
public abstract class AbstractConsoleProgressMonitor extends ProgressMonitor {

  /**
   * Turns progress events into text lines of the form
   * {@code [arrow][percentage]: [indentation]text} and hands them to {@link #print}. The arrow
   * ("->" for a start, "<-" for an end) and the percentage are left out when the receiver does not
   * want them, so the line then starts with ": ".
   */
  public abstract static class AbstractConsoleReceiver implements IOutputReceiver {

    private static final String _INDENT = "  "; //$NON-NLS-1$

    @Override
    public void receive(ProgressEvent event) {
      if (matchSeverity(event) == null) {
        return;
      }
      print(event, formatLine(event));
    }

    /**
     * @return the severity the event is shown with, or null when it is not shown: starts and ticks
     *         take the hints' severity (ticks none when suppressed), ends the hints' task-ended
     *         severity and details their own
     */
    protected MessageSeverity matchSeverity(ProgressEvent event) {
      ProgressDisplayHints hints = event.getHints();
      switch (event.getKind()) {
        case TASK_STARTED:
          return hints.severity;
        case TICK:
          return hints.bSuppressTicks ? null : hints.severity;
        case TASK_ENDED:
          return hints.taskEndedSeverity;
        case DETAIL:
          return event.getSeverity();
        default:
          return null;
      }
    }

    private String formatLine(ProgressEvent event) {
      StringBuilder sbLine = new StringBuilder();
      if (shouldShowArrows()) {
        switch (event.getKind()) {
          case TASK_STARTED:
            sbLine.append("->"); //$NON-NLS-1$
            break;
          case TASK_ENDED:
            sbLine.append("<-"); //$NON-NLS-1$
            break;
          default:
            sbLine.append("  "); //$NON-NLS-1$
            break;
        }
      }
      if (shouldShowPercentage() && event.getPercentage() >= 0) {
        if (sbLine.length() > 0) {
          sbLine.append(' ');
        }
        sbLine.append(String.format("[%3d%%]", Integer.valueOf(event.getPercentage()))); //$NON-NLS-1$
      }
      sbLine.append(": "); //$NON-NLS-1$
      for (int i = 0; i < event.getDepth(); i++) {
        sbLine.append(_INDENT);
      }
      sbLine.append(event.getText());
      return sbLine.toString();
    }

    /**
     * Writes one line made from the event.
     */
    protected abstract void print(ProgressEvent event, String sLine);

    protected boolean shouldShowArrows() {
      return true;
    }

    protected boolean shouldShowPercentage() {
      return true;
    }
  }

  protected AbstractConsoleProgressMonitor() {
  }
}
