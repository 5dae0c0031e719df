/*
 * Sets up the division-by-zero check as a composite rule whose enforcer is a
 * ZeroDivisionRuleEnforcer with its floating-point-only flag fixed to false. Message patterns
 * depend on a global per-rule legacy setting, and the duplicate handler is built from those same
 * patterns, so that setting also shapes how duplicates are resolved. A sensitiveMode boolean from
 * the test configuration joins the inherited parameters.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.ZeroDivisionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ZeroDivisionRule extends CompositeRule {

  public ZeroDivisionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.DivisionByZero_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Only the first pattern differs between the legacy and improved sets; the constant and
    // sensitive patterns keep indices 1 and 2 in both.
    if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
      return new String[] { Messages.DivisionByZero_MESSAGE, Messages.DivisionByZero_MESSAGE_CONSTANT,
        Messages.DivisionByZero_MESSAGE_SENSITIVE };
    }
    return new String[] { Messages.DivisionByZero_MESSAGE_IMPROVED, Messages.DivisionByZero_MESSAGE_CONSTANT,
      Messages.DivisionByZero_MESSAGE_SENSITIVE };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Fixed to false here, so this rule never asks the enforcer for floating-point-only checking.
    boolean shouldCheckOnlyFloatingPointDivision = false;
    return new ZeroDivisionRuleEnforcer(params, this, shouldCheckOnlyFloatingPointDivision);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap map = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "sensitiveMode"); //$NON-NLS-1$
    return map;
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    // The handler gets the same array as getErrorMessagePatterns, so reordering those patterns
    // changes which index each message has for it.
    return new LowerMessageIndexForTheSamePointRuleDuplicateHandler(getErrorMessagePatterns());
  }

}
