/*
 * Declares the rule that flags functions which cannot return but are not declared no-return. It
 * has one message pattern and uses the function header as both cause and point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class DeclareNoReturnRule extends CompositeRule {


  public DeclareNoReturnRule(String sApiId, IRuleDescription ruleDescription) {
    super(sApiId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.NORETDECL_MESSAGE };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.Function_Header;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.Function_Header;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // A new enforcer is created on every call, so its per-function fields start fresh for each
    // parameter map.
    return new DeclareNoReturnRuleEnforcer(params, this);
  }
}
