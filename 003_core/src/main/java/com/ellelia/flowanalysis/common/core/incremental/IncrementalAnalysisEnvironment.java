/*
 * Base environment whose behaviour rests on a coverage collector and a CFG data repository that
 * subclasses supply. The path growth listener, simulation listener and call graph all come from
 * getCoverageCollector, so it must return non-null before any of them is requested. Rule data
 * reads and writes go to the repository when one exists. Without a repository, reads report every
 * enforcer as lacking data and writes are dropped.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Arrays;
import java.util.List;

public abstract class IncrementalAnalysisEnvironment implements IIncrementalAnalysisEnvironment {

  private final IExceptionsFinder _exceptionsFinder;
  /**
   * Starts false and changes only through setErrorDuringCfgCoverageReading.
   */
  private boolean _errorDuringCfgCoverageReading = false;

  public IncrementalAnalysisEnvironment(IExceptionsFinder exceptionsFinder) {
    _exceptionsFinder = exceptionsFinder;
  }

  public void setErrorDuringCfgCoverageReading(boolean errorDuringCfgCoverageReading) {
    this._errorDuringCfgCoverageReading = errorDuringCfgCoverageReading;
  }

  public boolean isErrorDuringCfgCoverageReading() {
    return _errorDuringCfgCoverageReading;
  }

  @Override
  public IPathGrowthListener getPathGrowthListener() {
    // The collector's covered-methods tracker serves as the path growth listener, so each path
    // step updates coverage.
    return getCoverageCollector().getCoveredMethodsTracker();
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return getCoverageCollector().getMethodCallGraph();
  }

  @Override
  public IExceptionsFinder getExceptionsFinder() {
    return _exceptionsFinder;
  }

  @Override
  public RuleEnforcerDataPack getIncrementalDataForCfg(List<IRuleEnforcer> enforcersWithoutIncData,
                                                       IRuleEnforcer[] enforcers) {
    // Delegates to the repository, which decides which enforcers lack stored data. Without a
    // repository (its caches could not be opened) every enforcer lacks it.
    if (getCfgDataRepository() == null) {
      enforcersWithoutIncData.addAll(Arrays.asList(enforcers));
      return null;
    }
    return getCfgDataRepository().getIncrementalDataForCfg(enforcersWithoutIncData, enforcers);
  }

  @Override
  public void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData) {
    // With no repository, the data pack is dropped without error.
    if (getCfgDataRepository() != null) {
      getCfgDataRepository().storeIncrementalDataForCfg(ruleEnforcerData);
    }
  }

  @Override
  public ISimulationListener getSimulationListener() {
    return getCoverageCollector().getSimulationListener();
  }

  public abstract CfgDataRepository getCfgDataRepository();

  protected abstract PathElementsSerializer getPathElementsSerializer();

  /**
   * Delegates to the collector's checkChanged and passes it this environment's path elements
   * serializer, which a subclass supplies.
   */
  boolean checkCoverageChanged(IMethodCfg graph, CoverageInformation coverage, IMethodInfoProvider methodInfoProvider,
                               IModelMethod method) {
    return getCoverageCollector().checkChanged(graph, coverage, methodInfoProvider, getPathElementsSerializer(), method);
  }

}
