package com.ellelia.flowanalysis.common.precondition.io.output.controller;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutputsCollector;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;

import java.io.File;

/**
 * Shared base for the result controllers: subclasses only supply the collector, and the
 * parse-error, failed-graph and save notifications are forwarded to it as file paths, method
 * signatures or outputs. When the analysis finishes, the collected failed graphs and parse errors
 * are cleared, while outputs are left for the subclass to write and drop.
 */
public abstract class BasePreconditionResultsController implements IPreconditionResultsController
{
  protected abstract PreconditionOutputsCollector getOutputsCollector();

  @Override
  public void notifyParseError( File location )
  {
    String sLocation = UPrecondition.getFilePath( location );
    getOutputsCollector().appendParseErrorFile( sLocation );
  }

  @Override
  public void notifyGraphFailed( IModelMethod method )
  {
    String signature = UPrecondition.getSignature( method );
    getOutputsCollector().appendFailedGraph( signature );
  }

  @Override
  public void saveOutput( ICfgIdentifier identifier, PreconditionOutput preconditionOutput )
  {
    getOutputsCollector().appendOutput( identifier, preconditionOutput );
  }

  @Override
  public void onAnalyzeFinished()
  {
    getOutputsCollector().clearFailedGraphsAndParseErrors();
  }
}
