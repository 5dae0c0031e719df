package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.checker.IListenersFactory;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcerRunner;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.core.util.AbstractGraphIterationListenersPool;
import com.ellelia.flowanalysis.common.core.util.IGraphIterationListener;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Gives every analysing thread its own {@link RuleEnforcerRunner}. Rule enforcers keep state while
 * they work, so each runner gets enforcers of its own, retrieved from the rules and set up with the
 * shared {@link RuleEnforcingContext}; all runners collect their results into the same global data
 * pack.
 */
public class RuleEnforcerRunnersPool extends AbstractGraphIterationListenersPool {

  private final Rule[] _rules;
  private final IListenersFactory _listenersFactory;
  private final RuleEnforcingContext _context;
  private final RuleEnforcerDataPack _globalRuleEnforcerDataPack;

  /**
   * Retriever made by the constructor to report rules that fail to initialize; the first runner
   * uses its enforcers, later runners retrieve their own.
   */
  private FARuleEnforcerRetriever _firstRetriever;

  public RuleEnforcerRunnersPool(Rule[] rules, IListenersFactory listenersFactory, RuleEnforcingContext context,
                                 RuleEnforcerDataPack globalRuleEnforcerDataPack, IProgressMonitor progressMonitor) {
    _rules = rules;
    _listenersFactory = listenersFactory;
    _context = context;
    _globalRuleEnforcerDataPack = globalRuleEnforcerDataPack;
    // Built here so that rules failing to set up are reported once, when the pool is made, rather
    // than by each runner.
    _firstRetriever = FARuleEnforcerRetriever.create(context, rules);
    _firstRetriever.checkInitializationState(progressMonitor);
  }

  @Override
  protected IGraphIterationListener createListener() {
    // Each call gets its own retriever: the constructor's one first, then fresh ones. No two
    // runners share enforcers.
    IRuleEnforcer[] enforcers = takeRetriever().getRuleEnforcers();
    if (enforcers.length == 0) {
      // The shared no-op listener stands in when nothing was retrieved, so no runner is built.
      return NO_RULES_LISTENER;
    }
    Collection<IRuleEnforcingListener> listeners = new ArrayList<>();
    listeners.add(_listenersFactory.createRuleEnforcingListener());
    // The incremental analysis environment follows the enforced inputs through its own listener.
    IRuleEnforcingListener incrementalListener =
      enforcers[0].getPathBuildingEnvironment().getIncrementalAnalysisEnvironment().getRuleEnforcerListener();
    if (incrementalListener != null) {
      listeners.add(incrementalListener);
    }
    return new RuleEnforcerRunner(enforcers, listeners, _globalRuleEnforcerDataPack,
                                  _context.getPreferences().getMaxPathLength());
  }

  /**
   * Synchronized because listeners may be created on several threads. Only one caller can take the
   * first retriever before the field is cleared.
   */
  private synchronized FARuleEnforcerRetriever takeRetriever() {
    FARuleEnforcerRetriever result = _firstRetriever;
    if (result == null) {
      result = FARuleEnforcerRetriever.create(_context, _rules);
    }
    // Cleared on every call, so the constructor's retriever goes to exactly one runner.
    _firstRetriever = null;
    return result;
  }

  /**
   * Listener of a pool without any working rule: graphs are passed over.
   */
  private static final IGraphIterationListener NO_RULES_LISTENER = new IGraphIterationListener() {

    @Override
    public void testableInputStarted(ITestableInput testableInput, int index, IProgressMonitor monitor) {
      // no rules to run
    }

    @Override
    public void testableInputFinished(ITestableInput testableInput, IProgressMonitor monitor) {
      // no rules to run
    }

    @Override
    public void visitGraph(IMethodCfg graph, IProgressMonitor monitor) {
      // no rules to run
    }
  };
}
