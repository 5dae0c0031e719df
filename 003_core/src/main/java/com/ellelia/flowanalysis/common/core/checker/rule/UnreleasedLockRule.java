/*
 * Sets up the unreleased-lock check as a composite rule. getEnforcer creates an
 * UnreleasedLockRuleEnforcer bound to the given parameters and this rule, and
 * getAdditionalAnalyzer attaches a CommonThreadDataRule that shares this rule's analyzer id and
 * description. Parameters extend the inherited map with an integer allowedExitings, and message
 * texts come from the standards Messages class.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.checker.standards.Messages;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.core.rules.trs.UnreleasedLockRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class UnreleasedLockRule extends CompositeRule {

  public UnreleasedLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new UnreleasedLockRuleEnforcer(params, this);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    // Read as an integer; the literal key must match the name used in the test configuration.
    RuleTestConfigParamsReader.addIntegerParamFromTestConfig(this, result, "allowedExitings"); //$NON-NLS-1$
    return result;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.UnreleasedLock_SOURCE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.UnreleasedLock_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.UnreleasedLock_MESSAGE };
  }

  @Override
  public CompositeRule getAdditionalAnalyzer() {
    // A new companion rule is built on each call.
    return new CommonThreadDataRule(getAnalyzerId(), getRuleDescription());
  }
}
