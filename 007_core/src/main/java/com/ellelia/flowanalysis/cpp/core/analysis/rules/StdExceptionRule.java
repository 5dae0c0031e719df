/*
 * A plain rule that hands checking to a StdExceptionRuleEnforcer and takes all of its message,
 * point and cause texts from the common core rules Messages class, not this package's.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class StdExceptionRule extends Rule {

  public StdExceptionRule(String analyzerId, IRuleDescription description) {
    super(analyzerId, description);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The message class is fully qualified, which keeps it apart from the Messages class that this
    // package's other rules use.
    return new String[] { com.ellelia.flowanalysis.common.core.rules.Messages.STDEXCP_MESSAGE };
  }

  public String getDefaultPointMessage() {
    return com.ellelia.flowanalysis.common.core.rules.Messages.STDEXCP_POINT;
  }

  public String getDefaultCauseMessage() {
    return com.ellelia.flowanalysis.common.core.rules.Messages.STDEXCP_CAUSE;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // A new enforcer is built for each parameter map, with this rule as its descriptor.
    return new StdExceptionRuleEnforcer(parameters, this);
  }

}
