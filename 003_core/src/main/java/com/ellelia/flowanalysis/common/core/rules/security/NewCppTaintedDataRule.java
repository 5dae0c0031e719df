/*
 * Tainted-data rule variant that adds a set of default security parameters from
 * RuleParametersUtils to the inherited parameter map, and supplies CommonCppTaintedDataRule, built
 * with the same analyzer id and description, as its additional analyzer.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NewCppTaintedDataRule extends NewTaintedDataRule {

  public NewCppTaintedDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // The defaults are applied on top of the superclass map and written into the same object that
    // is returned.
    ParameterizableMap result = super.getRuleParametersMap();

    RuleParametersUtils.setDefaultCtestSecurityParameters(this, result, true, true);

    return result;
  }

  @Override
  public CompositeRule getAdditionalAnalyzer() {
    // A new additional analyzer is built on every call.
    return new CommonCppTaintedDataRule(getAnalyzerId(), getRuleDescription());
  }

}
