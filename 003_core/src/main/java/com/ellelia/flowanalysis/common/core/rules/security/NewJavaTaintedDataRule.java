/*
 * Tainted-data rule variant that adds RuleParametersUtils' default security parameters to the
 * inherited parameter map, and supplies CommonJavaTaintedDataRule, built with the same analyzer id
 * and description, as its additional analyzer.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NewJavaTaintedDataRule extends NewTaintedDataRule {

  public NewJavaTaintedDataRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // The defaults are written into the superclass map, which is then returned.
    ParameterizableMap result = super.getRuleParametersMap();

    RuleParametersUtils.setDefaultJtestSecurityParameters(this, result, true);

    return result;
  }

  @Override
  public CompositeRule getAdditionalAnalyzer() {
    // A new additional analyzer is built on every call.
    return new CommonJavaTaintedDataRule(getAnalyzerId(), getRuleDescription());
  }

}
