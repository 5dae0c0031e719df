/*
 * Stores six collaborators once in the constructor and hands each back unchanged through its
 * getter, so one instance can be shared by every retriever and runner of the pool.
 * RuleEnforcerRetriever reads the preferences, listeners factory and progress monitor to build one
 * path builder factory per retriever, then passes the rule checking context and rule runner
 * factory to each enforcer's initialize call.
 */
package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.flowanalysis.common.core.checker.IListenersFactory;
import com.ellelia.flowanalysis.common.core.rules.IRuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.RuleCheckingContext;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Everything rule enforcers of one analysis need to be set up: the rule checking context, the
 * factories of rule runners and path-building environments, the listeners, the progress monitor
 * and the preferences. Created by the engine initializer once the pre-analysis data is ready.
 */
public class RuleEnforcingContext {

  private final RuleCheckingContext _ruleCheckingContext;
  private final IRuleRunnerFactory _ruleRunnerFactory;
  /**
   * Asked once per distinct enforcer for its own path-building environment, with a flag telling
   * whether the enforcer is simulation based.
   */
  private final PathBuildingEnvironmentFactory _pathBuildingEnvironmentFactory;
  private final IListenersFactory _listenersFactory;
  private final IProgressMonitor _progressMonitor;
  /**
   * Source of the maximum path length used both by the path length validator and by each
   * RuleEnforcerRunner.
   */
  private final IFAPreferences _preferences;

  public RuleEnforcingContext(RuleCheckingContext ruleCheckingContext,
                              IRuleRunnerFactory ruleRunnerFactory,
                              PathBuildingEnvironmentFactory pathBuildingEnvironmentFactory,
                              IListenersFactory listenersFactory,
                              IProgressMonitor progressMonitor,
                              IFAPreferences preferences) {
    // Arguments are stored as given, with no null checks.
    _ruleCheckingContext = ruleCheckingContext;
    _ruleRunnerFactory = ruleRunnerFactory;
    _pathBuildingEnvironmentFactory = pathBuildingEnvironmentFactory;
    _listenersFactory = listenersFactory;
    _progressMonitor = progressMonitor;
    _preferences = preferences;
  }

  public RuleCheckingContext getRuleCheckingContext() {
    return _ruleCheckingContext;
  }

  public IRuleRunnerFactory getRuleRunnerFactory() {
    return _ruleRunnerFactory;
  }

  public PathBuildingEnvironmentFactory getPathBuildingEnvironmentFactory() {
    return _pathBuildingEnvironmentFactory;
  }

  public IListenersFactory getListenersFactory() {
    return _listenersFactory;
  }

  public IProgressMonitor getProgressMonitor() {
    return _progressMonitor;
  }

  public IFAPreferences getPreferences() {
    return _preferences;
  }
}
