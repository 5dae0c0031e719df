/*
 * Binds a rule to UsingGetHashCodeCallRuleEnforcer and supplies its message texts, with the
 * generic path end point as the point message.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.forward.UsingGetHashCodeCallRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class UsingGetHashCodeRule extends Rule {

  public UsingGetHashCodeRule(String analyzerId, IRuleDescription provider) {
    super(analyzerId, provider);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Three alternative message patterns, returned in a new array on each call; their order is the
    // index order other code sees.
    return new String[] { Messages.UsingGetHashCode_MESSAGE1, Messages.UsingGetHashCode_MESSAGE2, Messages.UsingGetHashCode_MESSAGE3 };
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.UsingGetHashCode_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.PATH_END_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new UsingGetHashCodeCallRuleEnforcer(params, this);
  }

}
