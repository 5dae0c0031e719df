// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Reports the progress of a task. A task is started, worked through by ticks (units of work) and
 * ended; parts of it may be given to sub-task monitors, each of which stands for a number of the
 * task's units.
 */
public interface IProgressMonitor {

  /**
   * Starts a task whose amount of work is not known.
   */
  void startTask();

  /**
   * Starts a task of the given number of units.
   */
  void startTask(long units);

  /**
   * Starts a named task of the given number of units.
   */
  void startTask(String sName, long units);

  /**
   * Ends the task; the units not yet ticked count as done.
   */
  void endTask();

  /**
   * Reports one unit of work done.
   */
  void tick();

  /**
   * @return a monitor for a sub-task that stands for no units of this task
   */
  IProgressMonitor subTask();

  /**
   * @return a monitor for a sub-task that stands for the given units of this task; they count as
   *         done when the sub-task ends
   */
  IProgressMonitor subTask(long units);

  /**
   * Reports what is being done now, with {@link MessageSeverity#NORMAL} severity.
   */
  void currentDetail(String sDetail);

  void currentDetail(String sDetail, MessageSeverity severity);

  /**
   * @return whether the task should stop as soon as it can
   */
  boolean isCanceled();

  /**
   * Sets how this monitor's task and its sub-tasks are shown.
   */
  void setDisplayHints(ProgressDisplayHints hints);
}
