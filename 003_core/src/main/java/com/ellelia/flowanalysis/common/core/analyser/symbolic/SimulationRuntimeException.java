/*
 * Runtime exception that keeps the simulation context in which a failure happened, next to the
 * message and cause passed to the parent class.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.xtest.common.ParasoftRuntimeException;

/**
 * Wraps all exceptions that might happen during simulation.
 */
public class SimulationRuntimeException extends ParasoftRuntimeException {

  private static final long serialVersionUID = -253469481286441970L;

  private final ISimulationContext _context;

  public SimulationRuntimeException(String sMessage, ISimulationContext context, Throwable cause) {
    super(sMessage, cause);
    _context = context;
  }

  /**
   * Under debug verbose logging this prints the whole context. Otherwise it prints only a fixed
   * class name, so message and cause do not show in toString.
   */
  @Override
  public String toString() {
    if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
      return _context.toString();
    }
    return "SimulationRuntimeException";
  }

}
