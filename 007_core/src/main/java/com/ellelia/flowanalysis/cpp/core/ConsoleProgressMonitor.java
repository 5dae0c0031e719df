/*
 * Wires progress reporting to an IConsole: the constructor registers one ConsoleReceiver as an
 * output receiver and then sets display hints, and the inherited monitor calls the receiver's
 * print for each line it emits. The receiver writes only events that matchSeverity maps to a
 * severity and strips one leading ": " from each line. It also turns off arrows and percentages,
 * so console output stays terse.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.progress.AbstractConsoleProgressMonitor;
import com.ellelia.xtest.common.progress.ProgressMonitor;

/**
 * Custom console progress monitor implementation for use in C/C++ Flow Analyzer tasks.
 */
public class ConsoleProgressMonitor extends AbstractConsoleProgressMonitor {
  /**
   * Keeps a reference on this monitor to the receiver that the constructor registers.
   */
  private ConsoleReceiver _consoleReceiver = null;

  /**
   * Console receiver that forwards minimum essential messages into the provided console.
   */
  private static final class ConsoleReceiver extends AbstractConsoleReceiver {
    private IConsole _console = null;

    /**
     * Only one occurrence at the very start of a line is removed, so ": : x" becomes ": x".
     */
    private static final String _UNWANTED_PREFIX = ": ";

    /**
     * Constructor.
     * 
     * @param console an required IConsole argument.
     */
    public ConsoleReceiver(final IConsole console) {
      _console = console;
    }

    /**
     * @see com.ellelia.xtest.common.progress.AbstractConsoleProgressMonitor.AbstractConsoleReceiver#print(ProgressMonitor.ProgressEvent,
     *      String)
     */
    @Override
    protected void print(final ProgressMonitor.ProgressEvent event, final String sLine) {
      // A null severity means the inherited mapping chose not to show this event, so it is dropped
      // before the console is touched.
      final MessageSeverity msgSev = matchSeverity(event);
      if (msgSev == null) {
        return;
      }
      // The constructor accepts a null console, in which case every line is silently discarded
      // here.
      if (_console == null) {
        return;
      }
      String _sLine = sLine;
      // For example, ": Analyzing foo.cpp" is written as "Analyzing foo.cpp"; a null line skips
      // the strip and is passed to writeln unchanged.
      if (_sLine != null && _sLine.startsWith(_UNWANTED_PREFIX)) {
        _sLine = _sLine.substring(_UNWANTED_PREFIX.length());
      }
      _console.writeln(_sLine, msgSev);
    }

    /**
     * @see com.ellelia.xtest.common.progress.AbstractConsoleProgressMonitor.AbstractConsoleReceiver#shouldShowArrows()
     */
    @Override
    protected boolean shouldShowArrows() {
      return false;
    }

    /**
     * @see com.ellelia.xtest.common.progress.AbstractConsoleProgressMonitor.AbstractConsoleReceiver#shouldShowPercentage()
     */
    @Override
    protected boolean shouldShowPercentage() {
      return false;
    }

  }

  /**
   * Constructor.
   * 
   * @param console an required IConsole argument.
   */
  public ConsoleProgressMonitor(final IConsole console) {
    _consoleReceiver = new ConsoleReceiver(console);
    addOutputReceiver(_consoleReceiver);
    final ProgressDisplayHints hints = new ProgressDisplayHints();
    // Ticks are suppressed, and task-ended messages are given LOW severity.
    hints.bSuppressTicks = true;
    hints.taskEndedSeverity = MessageSeverity.LOW;
    setDisplayHints(hints);
  }
}
