package com.ellelia.flowanalysis.common.precondition.io.output.controller;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.io.PreConditionWriter;
import com.ellelia.flowanalysis.common.precondition.io.UPreconditionCollector;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutputsCollector;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutputsPerInputCollector;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Writes one JSON result file per testable input. onStart records which CFG identifiers belong to
 * the input in the shared per-input collector; saved outputs are collected there, and onFinished
 * takes that input's outputs out and writes them, with the failed graphs and parse errors gathered
 * so far, into the configured output directory. Those failures are not cleared per input, so each
 * file written before onAnalyzeFinished also lists failures recorded for earlier inputs.
 */
public class PreconditionResultsPerInputController extends BasePreconditionResultsController
{
  private final PreconditionOutputsPerInputCollector _outputsCollector = PreconditionOutputsPerInputCollector.INSTANCE;

  private PreconditionResultsPerInputController()
  {}

  @Override
  protected PreconditionOutputsCollector getOutputsCollector()
  {
    return _outputsCollector;
  }

  @Override
  public void onRuleFinished()
  {}

  @Override
  public void onStart( ITestableInput input, ICfgIdentifier[] aIdentifiers )
  {
    _outputsCollector.appendCfgIdToInput( input, aIdentifiers );
  }

  @Override
  public void onFinished( ITestableInput input, File testableInputFile )
  {
    String sUtaOutputDir = FAGlobalProperties.INSTANCE.getUtaOutputDir();
    if( sUtaOutputDir == null ) {
      return;
    }

    // The file name is the collector key for the input file plus .json, so inputs with the same
    // key write to the same file.
    String sFileName = UPreconditionCollector.getKey( testableInputFile ) + ".json";
    try {
      File utaOutputDir = new File( sUtaOutputDir );
      // The result of mkdirs is not checked; an existing directory is fine, and a failure shows up
      // only when writing.
      utaOutputDir.mkdirs();

      // Taking and removing the outputs means a second onFinished for the same input has no
      // outputs left to write.
      List<PreconditionOutput> result = _outputsCollector.getAndRemoveOutputs( input );
      Set<String> signatureFailedGraphs = _outputsCollector.getSignatureFailedGraphs();
      Set<String> filesWithParseError = _outputsCollector.getFilesWithParseError();
      PreConditionWriter.INSTANCE
        .write( result, signatureFailedGraphs, filesWithParseError, new File( utaOutputDir, sFileName ) );
    } catch( SecurityException e ) {
      Logger.INSTANCE.error( e );
    }
  }

  public static final PreconditionResultsPerInputController INSTANCE = new PreconditionResultsPerInputController();
}
