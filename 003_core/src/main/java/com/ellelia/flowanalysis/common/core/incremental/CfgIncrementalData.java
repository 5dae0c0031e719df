/*
 * Serializable record of one method's stored coverage, its rule results kept in serialized form,
 * and the rule identifiers those results cover.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;

import java.io.Serializable;

public class CfgIncrementalData implements Serializable {

  private static final long serialVersionUID = 1L;


  private CoverageInformation _coverage;
  /**
   * Produced by the serializer passed to the constructor; getRuleEnforcerDataPack must get a
   * serializer that can read this form, and it deserializes anew on each call.
   */
  private BytesAndObjects     _ruleEnforcerDataPack;
  private Short[]             _ruleIdentifiers;

  public CfgIncrementalData(CoverageInformation coverage, RuleEnforcerDataPack ruleEnforcerDataPack, ViolationsSerializer violationsSerializer, Short[] ruleIdentifiers) {
    _coverage = coverage;
    _ruleEnforcerDataPack = violationsSerializer.serialize(ruleEnforcerDataPack);
    _ruleIdentifiers = ruleIdentifiers;
  }

  public CoverageInformation getCoverage() {
    return _coverage;
  }

  public RuleEnforcerDataPack getRuleEnforcerDataPack(ViolationsSerializer violationsSerializer) {
    return violationsSerializer.deserialize(_ruleEnforcerDataPack);
  }

  public Short[] getRuleIdentifiers() {
    return _ruleIdentifiers;
  }

  /**
   * Used to replace the identifier set after identifiers tied to outdated rule parameters are
   * pruned.
   */
  public void setRuleIdentifiers(Short[] ruleIdentifiers) {
    _ruleIdentifiers = ruleIdentifiers;
  }
}
