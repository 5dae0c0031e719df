/*
 * Provides an analysis environment that keeps no incremental state. It hands back the method call
 * graph and exceptions finder it was given, and returns null for every listener and coverage
 * collector, so callers must accept null from those getters. Storing rule data and the hot-spot
 * notifications do nothing.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;

import java.util.Arrays;
import java.util.List;

public class DummyIncrementalAnalysisEnvironment implements IIncrementalAnalysisEnvironment {

  private final IMethodCallGraph _methodCallGraph;
  private final IExceptionsFinder _exceptionsFinder;

  public DummyIncrementalAnalysisEnvironment(IMethodCallGraph methodCallGraph, IHandlersMap handlersMap, IExceptionsFinder exceptionsFinder) {
    _methodCallGraph = methodCallGraph;
    _exceptionsFinder = exceptionsFinder;
  }

  @Override
  public IPathGrowthListener getPathGrowthListener() {
    // No path growth listener is supplied, so no coverage is tracked during path building.
    return null;
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _methodCallGraph;
  }

  @Override
  public IExceptionsFinder getExceptionsFinder() {
    return _exceptionsFinder;
  }

  @Override
  public ISimulationListener getSimulationListener() {
    return null;
  }

  @Override
  public IRuleEnforcingListener getRuleEnforcerListener() {
    return null;
  }

  @Override
  public void close() {
  }

  @Override
  public RuleEnforcerDataPack getIncrementalDataForCfg(List<IRuleEnforcer> enforcersWithoutIncData,
                                                       IRuleEnforcer[] enforcers) {
    // Reports every enforcer as lacking stored data and returns no data pack, so each rule
    // enforcer runs from scratch. The caller's list is appended to, not replaced.
    enforcersWithoutIncData.addAll(Arrays.asList(enforcers));
    return null;
  }

  @Override
  public void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData) {
  }

  @Override
  public CoverageCollector getCoverageCollector() {
    return null;
  }

  @Override
  public CoverageCollector getMainCoverageCollector() {
    return null;
  }

  @Override
  public void hotSpotFound() {}

  @Override
  public void hotSpotAnalysisFinished() {}
}
