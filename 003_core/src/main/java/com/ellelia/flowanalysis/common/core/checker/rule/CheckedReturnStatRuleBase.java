/*
 * Adds statistical handling to checked-return rules. Findings are collected in a per-rule data
 * object and then reduced by a post-processor instead of being checked one by one. The parameter
 * map adds an unchecked-ratio decimal on top of the parent's validating-methods list. Subclasses
 * decide whether legacy message wording may be used at all.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.CheckedReturnStatRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class CheckedReturnStatRuleBase extends CheckedReturnRule
{
  /**
   * This cache is separate from the parent's private one, but both end up holding the same map
   * object.
   */
  private ParameterizableMap _parametersMap = null;

  public static final String UNCHECKED_RATIO = "uncheckedRatio"; //$NON-NLS-1$

  public CheckedReturnStatRuleBase(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    // Legacy wording needs both conditions. A subclass that returns false from
    // canUseLegacyMessages ignores the global switch.
    if(canUseLegacyMessages() && FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId()))
    {
      return new String[] {Messages.CHECKED_RETURN_MESSAGE_NO_EXAMPLE, Messages.CHECKED_RETURN_MESSAGE_EXAMPLE};  
    }else {
      return new String[] {Messages.CHECKED_RETURN_MESSAGE_0,
                           Messages.CHECKED_RETURN_MESSAGE_1};
    }
  }

  @Override
  public boolean usesViolationValidation()
  {
    return false;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    if (_parametersMap != null)
    {
      return _parametersMap;
    }

    // The parent call first fills its own cache and adds the method list, and then the ratio is
    // added to that same map.
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addDecimalParamFromTestConfig(this, _parametersMap, UNCHECKED_RATIO);
    return _parametersMap;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    return new CheckedReturnStatRuleEnforcer(params, this);
  }
  
  protected abstract boolean canUseLegacyMessages();
  
  @Override
  public IRulePostProcessor getRulePostProcessor()
  {
    return new CheckedReturnStatRulePostProcessor();
  }
  
  @Override
  public RuleEnforcerData<CheckedReturnStatRulePostProcessor.Data> createNewRuleData()
  {
    // Each call creates a new data object with a new post-processor instance of this rule.
    return new CheckedReturnStatRuleEnforcerData(getRulePostProcessor());
  }
}
