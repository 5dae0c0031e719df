/*
 * Checked-return rule that uses a CheckedReturnGenRuleEnforcer with its own model, a single
 * general message, and a parameter map that adds three test-config values and is built once.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.CheckedReturnRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CheckedReturnGenRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CheckedReturnGenRule extends CheckedReturnRule {

  /**
   * Cache for getRuleParametersMap; it stays null until the first call.
   */
  private ParameterizableMap _parametersMap = null;

  public CheckedReturnGenRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { com.ellelia.flowanalysis.common.core.rules.Messages.CHECKED_RETURN_MESSAGE_GENERAL };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Later calls return the same map, so the three test-config reads happen only on the first
    // call.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap,
        "libraryMethods"); //$NON-NLS-1$

    // The user method lists to include and to exclude are both read with the same false flag.
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap,
        "userMethods", false); //$NON-NLS-1$
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap,
        "userMethodsExcluded", false); //$NON-NLS-1$
    return _parametersMap;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // The enforcer receives this rule as its descriptor, so the general message pattern above is
    // what it reports.
    return new CheckedReturnGenRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-checkret.xml"), //$NON-NLS-1$
        parameters, this);
  }

}
