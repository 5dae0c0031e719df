/*
 * Loads a method's stored incremental data when its analysis starts, decides whether the cached
 * rule results can be reused, hands them out per enforcer, and writes merged results back when the
 * analysis finishes. onMethodAnalysisStarted must run first: it reads _cfgData, strips rule
 * identifiers whose parameters changed, and sets _readRuleEnforcerDataForCfg only when the
 * coverage is unchanged. getIncrementalDataForCfg reads that state, storeIncrementalDataForCfg
 * records new results, and onMethodAnalysisFinished merges old and new results and persists them.
 * Subclasses supply storage access and the rule-identifier provider, and the fields hold state for
 * the method currently being analysed.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CfgDataRepository {

  /**
   * Stored data for the current method; null when nothing was stored or the read failed.
   */
  private CfgIncrementalData _cfgData;
  private final PathElementsSerializer _pathElementsSerializer;
  /**
   * Cached enforcer results deserialized from _cfgData; null disables reuse for every enforcer.
   */
  private RuleEnforcerDataPack _readRuleEnforcerDataForCfg;
  /**
   * Results produced by this run; reset at each method start, so nothing is written unless new
   * results arrive.
   */
  private RuleEnforcerDataPack _ruleEnforcerDataForCfgToStore;

  public CfgDataRepository(PathElementsSerializer pathElementSerializer) {
    _cfgData = null;
    _pathElementsSerializer = pathElementSerializer;
    _readRuleEnforcerDataForCfg = null;
    _ruleEnforcerDataForCfgToStore = null;
  }

  /**
   * An enforcer reuses data only when the stored identifier set contains all of its identifiers;
   * for example, stored {1,2} and enforcer ids {2,3} sends the enforcer to
   * enforcersWithoutIncData. When no reusable data was read, every enforcer is added to the list
   * and null is returned.
   */
  public RuleEnforcerDataPack getIncrementalDataForCfg(List<IRuleEnforcer> enforcersWithoutIncData, IRuleEnforcer[] enforcers) {
    if (null == _cfgData || null == _readRuleEnforcerDataForCfg) {
      enforcersWithoutIncData.addAll(Arrays.asList(enforcers));
      return null;
    }

    Set<Short> ruleIdentifiers = new HashSet<>(Arrays.asList(_cfgData.getRuleIdentifiers()));
    RuleEnforcerDataPack result = new RuleEnforcerDataPack();
    for (IRuleEnforcer enforcer : enforcers) {
      Set<Short> ids = getRuleIdentifiersProvider().getRuleIdentifiers(new IRuleEnforcer[] { enforcer });
      if (ruleIdentifiers.containsAll(ids)) {
        IRuleDescriptor descriptor = enforcer.getDescriptor();
        String sRuleId = descriptor.getRuleDescription().getRuleId();
        // Matching identifiers do not guarantee data; when none exists nothing is copied, yet the
        // enforcer is still not listed as lacking data.
        RuleEnforcerData<?> data = _readRuleEnforcerDataForCfg.getRuleEnforcerData(sRuleId);
        if (null != data) {
          result.setRuleEnforcerData(sRuleId, data);
        }
        //Check subenforcers
        for (IRuleEnforcer subEnforcer : enforcer.getSubEnforcers()) {
          IRuleDescriptor subDescriptor = subEnforcer.getDescriptor();
          String sSubRuleId = subDescriptor.getRuleDescription().getRuleId();
          RuleEnforcerData<?> subData = _readRuleEnforcerDataForCfg.getRuleEnforcerData(sSubRuleId);
          if (null != subData) {
            result.setRuleEnforcerData(sSubRuleId, subData);
          }
        }
      } else {
        enforcersWithoutIncData.add(enforcer);
      }
    }
    return result;
  }

  /**
   * Removes from the stored identifier set every identifier recorded for this rule id under
   * parameters that differ from the enforcer's current map. For example, if identifier 5 belongs
   * to rule R with old parameters and R now has other parameters, 5 is removed, so
   * getIncrementalDataForCfg treats R as lacking data. Requires _cfgData to be non-null.
   */
  private void removeRulesWithOldParameters(IRuleEnforcer enforcer) {
    String sRuleId = enforcer.getDescriptor().getRuleDescription().getRuleId();
    Map<String, Object> parameters = enforcer.getRuleParameters().getMap();
    List<Short> idsToRemove = new ArrayList<>();
    for (Map.Entry<RuleIdentifiersProvider.RuleParametersKey, Short> entry : getRuleIdentifiersProvider().getAllRuleParametersKeysMap().entrySet()) {
      if (sRuleId.equals(entry.getKey().getRuleId()) && !parameters.equals(entry.getKey().getParameters())) {
        idsToRemove.add(entry.getValue());
      }
    }
    if (idsToRemove.size() > 0) {
      List<Short> list = new ArrayList<>(Arrays.asList(_cfgData.getRuleIdentifiers()));
      list.removeAll(idsToRemove);
      _cfgData.setRuleIdentifiers(list.toArray(new Short[list.size()]));
    }
  }

  /**
   * Applies the pruning to each enforcer and to its direct sub-enforcers.
   */
  private void removeRulesWithOldParameters(IRuleEnforcer[] enforcers) {
    for (IRuleEnforcer enforcer : enforcers) {
      removeRulesWithOldParameters(enforcer);
      for (IRuleEnforcer subEnforcer : enforcer.getSubEnforcers()) {
        removeRulesWithOldParameters(subEnforcer);
      }
    }
  }

  /**
   * Only records the pack; it is written in onMethodAnalysisFinished.
   */
  public void storeIncrementalDataForCfg(RuleEnforcerDataPack ruleEnforcerData) {
    _ruleEnforcerDataForCfgToStore = ruleEnforcerData;
  }

  protected final void onMethodAnalysisStarted(IMethodCfg graph, IRuleEnforcer[] rules) {
    // The environment comes from the first enforcer, so rules must hold at least one element here.
    IncrementalAnalysisEnvironment environment = ((IncrementalAnalysisEnvironment)rules[0].getPathBuildingEnvironment().getIncrementalAnalysisEnvironment());
    try {
      _cfgData = readCfgCoverage(graph);
    } catch (JcsRepositoryException e) {
      Logger.INSTANCE.error("Cannot read cfg coverage for: " + graph.getMethod().getName() + ". Error message: " + e.getMessage());
      _cfgData = null;
      environment.setErrorDuringCfgCoverageReading(true);
    }

    if (null != _cfgData) {
      removeRulesWithOldParameters(rules);
    }

    // Short-circuit order means checkCoverageChanged runs only when a serializer and stored data
    // exist; any of the three conditions discards the cached results.
    if (null == _pathElementsSerializer || null == _cfgData || environment.checkCoverageChanged(graph, _cfgData.getCoverage(), rules[0].getMethodInfoProvider(), graph.getMethod())) {
      _readRuleEnforcerDataForCfg = null;
    } else {
      _readRuleEnforcerDataForCfg = _cfgData.getRuleEnforcerDataPack(new ViolationsSerializer(_pathElementsSerializer));
    }

    // Clears results left over from the previous method.
    _ruleEnforcerDataForCfgToStore = null;
  }

  protected void onMethodAnalysisFinished(IMethodCfg graph, IRuleEnforcer[] rules) {
    // With no rules, the method returns before the coverage collector is reset.
    if (null == rules || 0 == rules.length) {
      return;
    }
    IncrementalAnalysisEnvironment environment = ((IncrementalAnalysisEnvironment)rules[0].getPathBuildingEnvironment().getIncrementalAnalysisEnvironment());

    if (null != _ruleEnforcerDataForCfgToStore) {
      IMethodInfoProvider provider = rules[0].getMethodInfoProvider();
      Set<Short> ruleIdentifiers = getRuleIdentifiersProvider().getRuleIdentifiers(rules);

      // When old results were reusable, they are merged into the new pack and the old identifiers
      // are kept alongside the current ones.
      if (null != _cfgData && null != _readRuleEnforcerDataForCfg) {
        ruleIdentifiers.addAll(Arrays.asList(_cfgData.getRuleIdentifiers()));
        _ruleEnforcerDataForCfgToStore.merge(_readRuleEnforcerDataForCfg);
      }

      // The new coverage is combined with the stored coverage when stored data exists.
      CoverageInformation coverage = environment.getMainCoverageCollector().getCoverageInformation(graph, provider, _pathElementsSerializer, null == _cfgData ? null : _cfgData.getCoverage(),
                                                                                                   graph.getMethod());
      CfgIncrementalData data = new CfgIncrementalData(coverage, _ruleEnforcerDataForCfgToStore, new ViolationsSerializer(_pathElementsSerializer),
                                                       ruleIdentifiers.toArray(new Short[ruleIdentifiers.size()]));
      writeCfgCoverage(graph, data);
    }
    // Runs whether or not anything was written, clearing the collected coverage before the next
    // method.
    environment.getMainCoverageCollector().reset();
  }

  protected abstract CfgIncrementalData readCfgCoverage(IMethodCfg graph);

  protected abstract void writeCfgCoverage(IMethodCfg graph, CfgIncrementalData data);

  protected abstract RuleIdentifiersProvider getRuleIdentifiersProvider();
}
