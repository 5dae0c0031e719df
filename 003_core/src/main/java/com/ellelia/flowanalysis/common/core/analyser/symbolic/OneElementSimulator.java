/*
 * Simulates a single flow element and turns a simulation failure into a logged warning and a false
 * result instead of an exception.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

/**
 * Flow simulator, which simulates only one flow element.
 */
public class OneElementSimulator extends ElementSimulator {
  public OneElementSimulator(SimulationDirection simulationDirection) {
    super(simulationDirection);
    // Each instance installs the backward element executor wrapped in OneElementChecker, whatever
    // direction is passed to the parent.
    setExecutor(new OneElementChecker(new ElementSimulator.BackwardElementExecutor()));
  }

  @Override
  public boolean process(ISimulationContext context, IFlowPathElementPointer pathElement) {

    try {
      return super.process(context, pathElement);
    } catch (ElementSimulatorException exception) {
      logException(context, pathElement, exception);
      return false;
    }
  }

  @Override
  protected boolean isExceptionThrown() {
    return false;
  }

  private void logException(ISimulationContext context, IFlowPathElementPointer pathElement,
      Exception exception) {
    // The exception itself is logged at warning level; the failing element and the full context go
    // only to the debug log, filling the message's two placeholders.
    Logger.INSTANCE.warn(exception);

    // Log details of the exception
    String sDebugLogMessage = UFormat.format("One element simulation error:" //$NON-NLS-1$
        + IStringConstants.LINE_SEPARATOR + "{0}" + IStringConstants.LINE_SEPARATOR + "Context: {1}", //$NON-NLS-1$ //$NON-NLS-2$
        new Object[] {pathElement, context});
    Logger.INSTANCE.debug(sDebugLogMessage);
  }
}
