/*
 * Describes the array-overflow check to the rule engine. It supplies the message patterns used to
 * word violations, the default cause and point labels, and an enforcer built from the run's
 * parameters. Which pattern set is returned depends on a global legacy-messages switch that is
 * looked up by this rule's id.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.ArrayOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ArrayOverflowRule extends CompositeRule
{
  public ArrayOverflowRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    String[] result;
    // The switch is read on every call, so a changed preference applies the next time patterns are
    // requested. Legacy mode yields four patterns.
    if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
      result = new String[] {Messages.ARRAY_OVERFLOW_MESSAGE_0,
                             Messages.ARRAY_OVERFLOW_MESSAGE_1,
                             Messages.ARRAY_OVERFLOW_MESSAGE_2,
                             Messages.ARRAY_OVERFLOW_MESSAGE_3};
    }
    else {
      // Non-legacy mode yields two patterns. The second one is the same last pattern that legacy
      // mode uses.
      result = new String[] {Messages.ARRAY_OVERFLOW_MESSAGE_0_NEW,
                             Messages.ARRAY_OVERFLOW_MESSAGE_3};
    }

    return result;
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.ARRAY_OVERFLOW_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    // A new enforcer is built on each call, with null as the first argument and false as the last
    // flag.
    return new ArrayOverflowRuleEnforcer(null, params, this, false);
  }
}
