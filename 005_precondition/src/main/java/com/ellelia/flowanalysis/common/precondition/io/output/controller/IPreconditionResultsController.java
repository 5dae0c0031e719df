package com.ellelia.flowanalysis.common.precondition.io.output.controller;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.checker.IGraphIteratorObserver;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

/**
 * Receives precondition results during analysis: the observer's start and finish calls per input,
 * outputs per CFG, rule completion, parse errors, failed graphs and the end of the analysis.
 * DUMMY_CONTROLLER implements every call as a no-op, so code can report results without checking
 * whether any output is configured.
 */
public interface IPreconditionResultsController extends IGraphIteratorObserver
{
  /**
   * Chosen by the factory when neither an output file nor an output directory is set.
   */
  static final IPreconditionResultsController DUMMY_CONTROLLER = new IPreconditionResultsController()
  {
    @Override
    public void onStart( ITestableInput input, ICfgIdentifier[] aIdentifiers )
    {}

    @Override
    public void onFinished( ITestableInput input, File testableInputFile )
    {}

    @Override
    public void saveOutput( ICfgIdentifier identifier, PreconditionOutput preconditionOutput )
    {}

    @Override
    public void onRuleFinished()
    {}

    @Override
    public void notifyParseError( File location )
    {}

    @Override
    public void notifyGraphFailed( IModelMethod method )
    {}

    @Override
    public void onAnalyzeFinished()
    {}
  };

  void onRuleFinished();

  void saveOutput( ICfgIdentifier identifier, PreconditionOutput preconditionOutput );

  void notifyParseError( File location );

  void notifyGraphFailed( IModelMethod method );

  void onAnalyzeFinished();
}
