package com.ellelia.flowanalysis.common.precondition.io.output.controller;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.io.PreConditionWriter;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutputsCollector;
import com.ellelia.flowanalysis.common.precondition.io.output.SinglePreconditionOutputsCollector;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Writes all results into one configured output file. Outputs from every input gather in the
 * single collector, and each onRuleFinished writes them together with the failed graphs and parse
 * errors, then clears the outputs so the next write holds only outputs saved afterwards. Failures
 * are kept until onAnalyzeFinished clears them. The per-input start and finish calls do nothing
 * here.
 */
public class SinglePreconditionResultsController extends BasePreconditionResultsController
{
  private final SinglePreconditionOutputsCollector _outputsCollector = SinglePreconditionOutputsCollector.INSTANCE;
  
  private SinglePreconditionResultsController()
  {}

  @Override
  protected PreconditionOutputsCollector getOutputsCollector()
  {
    return _outputsCollector;
  }

  @Override
  public void onRuleFinished()
  {
    String sUtaOutputFile = FAGlobalProperties.INSTANCE.getUtaOutputFile();
    if( sUtaOutputFile == null ) {
      return;
    }

    // The live list is passed to the writer and cleared only after the write returns, so its
    // contents are not lost before being written.
    List<PreconditionOutput> result = _outputsCollector.getOutputs();
    Set<String> signatureFailedGraphs = _outputsCollector.getSignatureFailedGraphs();
    Set<String> filesWithParseError = _outputsCollector.getFilesWithParseError();
    PreConditionWriter.INSTANCE.write( result, signatureFailedGraphs, filesWithParseError,
      new File( sUtaOutputFile ) );
    _outputsCollector.clearOutputs();
  }

  @Override
  public void onStart( ITestableInput input, ICfgIdentifier[] aIdentifiers )
  {}

  @Override
  public void onFinished( ITestableInput input, File testableInputFile )
  {}
  
  public static final SinglePreconditionResultsController INSTANCE = new SinglePreconditionResultsController();
}
