// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Working progress monitor. A monitor and the sub-task monitors made from it form a tree; every
 * start, tick, detail and end in the tree becomes a {@link ProgressEvent} that is handed to the
 * output receivers registered on the root. Monitors of one tree may be used from several threads.
 */
public class ProgressMonitor implements IProgressMonitor {

  /**
   * What a {@link ProgressEvent} reports.
   */
  public enum EventKind {
    TASK_STARTED,
    TICK,
    DETAIL,
    TASK_ENDED
  }

  /**
   * One change of progress.
   */
  public static final class ProgressEvent {
    private final EventKind _kind;
    private final String _sText;
    private final MessageSeverity _severity;
    private final ProgressDisplayHints _hints;
    private final int _depth;
    private final int _percentage;

    ProgressEvent(EventKind kind, String sText, MessageSeverity severity, ProgressDisplayHints hints, int depth,
        int percentage) {
      _kind = kind;
      _sText = sText;
      _severity = severity;
      _hints = hints;
      _depth = depth;
      _percentage = percentage;
    }

    public EventKind getKind() {
      return _kind;
    }

    /**
     * @return the task name for starts, ticks and ends, the detail for details
     */
    public String getText() {
      return _sText;
    }

    /**
     * @return the severity a detail was reported with, null for other events
     */
    public MessageSeverity getSeverity() {
      return _severity;
    }

    /**
     * @return the display hints in force for the task that sent the event
     */
    public ProgressDisplayHints getHints() {
      return _hints;
    }

    /**
     * @return how many named tasks enclose the task that sent the event
     */
    public int getDepth() {
      return _depth;
    }

    /**
     * @return the part of the task's work done, in percent, or -1 when the task's amount of work
     *         is not known
     */
    public int getPercentage() {
      return _percentage;
    }
  }

  /**
   * Receives the events of a monitor tree.
   */
  public interface IOutputReceiver {
    void receive(ProgressEvent event);
  }

  private static final ProgressDisplayHints _DEFAULT_HINTS = new ProgressDisplayHints();

  private final ProgressMonitor _root;
  private final ProgressMonitor _parent;
  private final long _parentUnits;
  private final List<IOutputReceiver> _receivers;

  private ProgressDisplayHints _hints = null;
  private String _sName = null;
  private long _totalUnits = -1;
  private long _doneUnits = 0;
  private boolean _bEnded = false;
  private int _lastShownTenth = -1;

  /**
   * Creates the root monitor of a tree.
   */
  public ProgressMonitor() {
    _root = this;
    _parent = null;
    _parentUnits = 0;
    _receivers = new CopyOnWriteArrayList<IOutputReceiver>();
  }

  private ProgressMonitor(ProgressMonitor parent, long parentUnits) {
    _root = parent._root;
    _parent = parent;
    _parentUnits = parentUnits;
    _receivers = null;
  }

  /**
   * Adds a receiver for the events of this monitor's whole tree.
   */
  public void addOutputReceiver(IOutputReceiver receiver) {
    _root._receivers.add(receiver);
  }

  @Override
  public void setDisplayHints(ProgressDisplayHints hints) {
    synchronized (_root) {
      _hints = hints;
    }
  }

  @Override
  public void startTask() {
    startTask(null, -1);
  }

  @Override
  public void startTask(long units) {
    startTask(null, units);
  }

  @Override
  public void startTask(String sName, long units) {
    synchronized (_root) {
      _sName = sName;
      _totalUnits = units;
      _doneUnits = 0;
      _bEnded = false;
      _lastShownTenth = -1;
      fire(EventKind.TASK_STARTED, _sName, null);
    }
  }

  @Override
  public void tick() {
    synchronized (_root) {
      _doneUnits++;
      ProgressDisplayHints hints = getHints();
      if (hints.bSuppressTicks) {
        return;
      }
      if (hints.bShowTicksInIntervals) {
        if (_totalUnits <= 0) {
          return;
        }
        int tenth = (int)Math.min(10, _doneUnits * 10 / _totalUnits);
        if (tenth <= _lastShownTenth) {
          return;
        }
        _lastShownTenth = tenth;
      }
      fire(EventKind.TICK, _sName, null);
    }
  }

  @Override
  public IProgressMonitor subTask() {
    return subTask(0);
  }

  @Override
  public IProgressMonitor subTask(long units) {
    return new ProgressMonitor(this, units);
  }

  @Override
  public void currentDetail(String sDetail) {
    currentDetail(sDetail, MessageSeverity.NORMAL);
  }

  @Override
  public void currentDetail(String sDetail, MessageSeverity severity) {
    synchronized (_root) {
      fire(EventKind.DETAIL, sDetail, severity);
    }
  }

  @Override
  public void endTask() {
    synchronized (_root) {
      if (_bEnded) {
        return;
      }
      _bEnded = true;
      if (_totalUnits > _doneUnits) {
        _doneUnits = _totalUnits;
      }
      if (_parent != null) {
        _parent._doneUnits += _parentUnits;
      }
      fire(EventKind.TASK_ENDED, _sName, null);
    }
  }

  /**
   * There is no cancel button on this monitor: a task counts as canceled when the thread working on
   * it has been interrupted.
   */
  @Override
  public boolean isCanceled() {
    return Thread.currentThread().isInterrupted();
  }

  private ProgressDisplayHints getHints() {
    for (ProgressMonitor monitor = this; monitor != null; monitor = monitor._parent) {
      if (monitor._hints != null) {
        return monitor._hints;
      }
    }
    return _DEFAULT_HINTS;
  }

  private int getDepth() {
    int depth = 0;
    for (ProgressMonitor monitor = _parent; monitor != null; monitor = monitor._parent) {
      if (monitor._sName != null) {
        depth++;
      }
    }
    return depth;
  }

  private int getPercentage() {
    if (_totalUnits <= 0) {
      return -1;
    }
    return (int)Math.min(100, _doneUnits * 100 / _totalUnits);
  }

  private void fire(EventKind kind, String sText, MessageSeverity severity) {
    if (sText == null) {
      return;
    }
    ProgressEvent event = new ProgressEvent(kind, sText, severity, getHints(), getDepth(), getPercentage());
    for (IOutputReceiver receiver : _root._receivers) {
      receiver.receive(event);
    }
  }
}
