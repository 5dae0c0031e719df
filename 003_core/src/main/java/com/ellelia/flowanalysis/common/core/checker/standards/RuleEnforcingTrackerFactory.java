package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Creates trackers that show on the progress monitor which input and which function is being
 * analysed, with names as the language dialect displays them.
 */
public class RuleEnforcingTrackerFactory implements IRuleEnforcingTrackerFactory {

  private final ILanguageDialect _dialect;

  /**
   * When graphs are analysed in parallel, the graphs iterator shows the analysed function itself,
   * so trackers only show the inputs.
   */
  private final boolean _bParallelizeOnGraphs;

  public RuleEnforcingTrackerFactory(ILanguageDialect dialect, boolean bParallelizeOnGraphs) {
    _dialect = dialect;
    _bParallelizeOnGraphs = bParallelizeOnGraphs;
  }

  @Override
  public RuleEnforcingListener createRuleEnforcingTracker() {
    // Each call returns a new tracker because a tracker keeps per-input counters. Two runners
    // sharing one would mix their counts.
    return new RuleEnforcingTracker();
  }

  /**
   * Tracker of one rule enforcer runner, so it is used by one thread at a time.
   */
  private final class RuleEnforcingTracker extends RuleEnforcingListener {

    /**
     * Empty until the first input starts.
     */
    private String _sInputName = ""; //$NON-NLS-1$
    private int _graphsCount = 0;
    private int _graphNumber = 0;

    @Override
    public void enforceInputStarted(ITestableInput input, int count, IProgressMonitor monitor) {
      _sInputName = _dialect.getTestableInputNameToDisplay(input);
      _graphsCount = count;
      // Numbering restarts for each input. The count given is shown as the total of graphs.
      _graphNumber = 0;
      monitor.currentDetail(UFormat.format(Messages.FlowAnalysisRunnable_ANALYZING_TESTABLE, new Object[] {_sInputName}),
                            MessageSeverity.LOW);
    }

    @Override
    public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] rules, IProgressMonitor monitor) {
      // When graphs run in parallel, nothing is shown per graph and graphs are not counted.
      if (_bParallelizeOnGraphs) {
        return;
      }
      // Numbers start at 1. An input with 3 graphs shows 1, 2 and 3 of 3.
      _graphNumber++;
      String sTask = UFormat.format(Messages.FlowAnalysisRunnable_ANALYZING_GRAPH,
                                    new Object[] {_sInputName, String.valueOf(_graphNumber),
                                                  String.valueOf(_graphsCount),
                                                  _dialect.getMethodNameToDisplay(graph.getMethod())});
      monitor.currentDetail(sTask, MessageSeverity.LOW);
    }
  }
}
