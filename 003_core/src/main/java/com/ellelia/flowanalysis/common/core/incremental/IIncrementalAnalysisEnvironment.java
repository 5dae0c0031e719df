/*
 * Defines what the analyser gets from an incremental environment. This covers listeners for path
 * growth, simulation and rule enforcement, the call graph and exceptions finder, coverage
 * collectors, per-graph rule data and hot-spot notifications. Callers close the environment when
 * done.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;

import java.util.List;

public interface IIncrementalAnalysisEnvironment {

  public ISimulationListener getSimulationListener();

  public IPathGrowthListener getPathGrowthListener();

  public IMethodCallGraph getMethodCallGraph();

  public IExceptionsFinder getExceptionsFinder();

  public IRuleEnforcingListener getRuleEnforcerListener();

  public void close();

  /**
   * The implementations shown add to enforcersWithoutIncData the enforcers that must run without
   * stored data, and may return null.
   */
  public RuleEnforcerDataPack getIncrementalDataForCfg(List<IRuleEnforcer> enforcersWithoutIncData,
                                                       IRuleEnforcer[] allEnforcers);

  public void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData);

  public CoverageCollector getCoverageCollector();

  public CoverageCollector getMainCoverageCollector();

  public void hotSpotFound();

  public void hotSpotAnalysisFinished();
}
