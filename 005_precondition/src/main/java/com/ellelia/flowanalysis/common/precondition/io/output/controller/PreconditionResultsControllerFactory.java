package com.ellelia.flowanalysis.common.precondition.io.output.controller;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;

/**
 * Picks the result controller from global settings: a configured single output file wins over an
 * output directory, and with neither set every result is discarded by the dummy controller.
 */
public class PreconditionResultsControllerFactory
{
  private PreconditionResultsControllerFactory()
  {}
  
  public IPreconditionResultsController getController()
  {
    if( FAGlobalProperties.INSTANCE.getUtaOutputFile() != null ) {
      return SinglePreconditionResultsController.INSTANCE;
    } else if( FAGlobalProperties.INSTANCE.getUtaOutputDir() != null ) {
      return PreconditionResultsPerInputController.INSTANCE;
    } else {
      return IPreconditionResultsController.DUMMY_CONTROLLER;
    }
  }

  public static final PreconditionResultsControllerFactory INSTANCE = new PreconditionResultsControllerFactory();
}
