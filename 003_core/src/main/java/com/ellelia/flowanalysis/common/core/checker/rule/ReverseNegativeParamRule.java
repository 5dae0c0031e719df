/*
 * Abstract rule that stores the model streams given by its subclass and passes them, with the
 * parameter map, to each ReverseNegativeParamRuleEnforcer it creates. It also supplies the rule's
 * messages, including the tracked-variables message that Rule's constructor records.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.ReverseNegativeParamRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public abstract class ReverseNegativeParamRule extends Rule {

  /**
   * Stored as given; every getEnforcer call passes the same array.
   */
  private final InputStream[] _modelUrls;

  protected ReverseNegativeParamRule(String sAnalyzerId, IRuleDescription ruleDescription,
    InputStream[] modelUrls) {
    super(sAnalyzerId, ruleDescription);
    _modelUrls = modelUrls;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.REVERSE_NEGATIVE_PARAM_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.REVERSE_NEGATIVE_PARAM_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{Messages.REVERSE_NEGATIVE_PARAM_VIOL_GENERIC};
  }

  /**
   * Rule's constructor calls this before this class's constructor body has set _modelUrls, so it
   * must not depend on fields; it returns a constant.
   */
  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.REVERSE_NEGATIVE_PARAM_TRACKED_VAR;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new ReverseNegativeParamRuleEnforcer(params, _modelUrls, this);
  }

}
