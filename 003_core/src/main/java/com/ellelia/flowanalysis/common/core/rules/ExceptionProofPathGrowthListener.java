/*
 * Turns any Throwable from a subclass's pathGrown0 into a log entry plus a cancel instruction, so
 * callers of pathGrown always get an ordinary result; subclasses put their logic in pathGrown0.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ParasoftRuntimeException;

/**
 * Path growth listener which logs any exception thrown by
 * {@link #pathGrown0(PathGrowthEvent)} and cancels the path instead of
 * propagating it.
 */
public abstract class ExceptionProofPathGrowthListener extends
        PathGrowthListener {

  public final PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    try {
      return pathGrown0(event);
    } catch (Throwable t) {
      // Verbose debug logging passes the whole throwable to the shared handler; otherwise only its
      // message is warned, which is null for throwables built without one.
      if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
        ParasoftRuntimeException.handleException(Logger.INSTANCE, t);
      } else {
        Logger.INSTANCE.warn(t.getMessage());
      }
      return PathBuildingInstruction.CANCEL_PATH_CAUGHT_EXCEPTION;
    }
  }

  protected abstract PathBuildingInstruction pathGrown0(PathGrowthEvent event);
}
