/*
 * Composite rule that builds an MccStrRuleEnforcer from a single comparison model and supplies
 * four message patterns, along with a cause and point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.MccStrRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CMccStrRule extends CompositeRule {

  public CMccStrRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The order is one argument, two arguments, string literal, then array variable; the enforcer
    // sees them in this index order.
    return new String[] { Messages.MCCSTR_MESSAGE_ONE_ARG, Messages.MCCSTR_MESSAGE_TWO_ARG,
        Messages.MCCSTR_MESSAGE_STRING_LITERAL, Messages.MCCSTR_MESSAGE_ARRAY_VARIABLE };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // The single model stream is wrapped in an array because the enforcer takes an array of
    // streams.
    return new MccStrRuleEnforcer(parameters, this,
        new InputStream[] { CppCSFARuleStrategy.getModelStream("bd-memcmp.xml") });
  }

  @Override
  public String getDefaultCauseMessage() {
    // The cause message is the shared path-start message, not one specific to this rule.
    return Messages.PathStart_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.MCCSTR_POINT;
  }
}
