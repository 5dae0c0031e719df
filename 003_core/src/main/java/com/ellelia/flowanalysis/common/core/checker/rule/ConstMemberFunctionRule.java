/*
 * Configures the const-member-function multithreading check: its enforcer, three message patterns,
 * and the cause and point labels. It also returns a companion common thread-data rule as an
 * additional analyzer, built from this rule's analyzer id and description.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.core.rules.trs.ConstMemberFunctionRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ConstMemberFunctionRule extends AbstractMultithreadingCompositeRule
{
  public ConstMemberFunctionRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    // Each call creates a new enforcer and gives it this rule.
    return new ConstMemberFunctionRuleEnforcer(params, this);
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[] {Messages.CMF_MESSAGE_0,
                         Messages.CMF_MESSAGE_1,
                         Messages.CMF_MESSAGE_2};
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.CMF_POINT;
  }

  @Override
  public CompositeRule getAdditionalAnalyzer() {
    // Each call returns a new companion instance that shares this rule's id and description.
    return new CommonThreadDataRule(getAnalyzerId(), getRuleDescription());
  }
}
