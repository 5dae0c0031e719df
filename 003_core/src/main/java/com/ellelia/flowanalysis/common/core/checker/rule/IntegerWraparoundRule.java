/*
 * Describes the integer wraparound rule, which covers both overflow and underflow. It returns one
 * message pattern for each direction, plus the default cause, point and tracked-variable messages.
 * getRuleParametersMap adds two boolean switches read from the test configuration, one per
 * direction. getEnforcer builds the shared IntegerWrongValueEnforcer with only the wraparound flag
 * set.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IntegerWrongValueEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Provides a description for integer wraparound (overflow and underflow) faults.
 * @documented
 */
public class IntegerWraparoundRule extends CompositeRule {

  public IntegerWraparoundRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.INTEGER_WRAPAROUND_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // There are two patterns: the first for overflow and the second for underflow.
    return new String[] {Messages.INTEGER_WRAPAROUND_OVERFLOW_MESSAGE, Messages.INTEGER_WRAPAROUND_UNDERFLOW_MESSAGE};
  }

  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.INTEGER_WRAPAROUND_TRACKED_VAR;
  }

  /**
   * @documented
   * Toggles reporting of integer overflow and underflow.
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    // Each call adds one boolean parameter, named after the direction it controls, to the map
    // taken from the superclass.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "violateOnOverflow");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "violateOnUnderflow");
    return result;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // The first of the four flags enables handling of operator expressions that lead to
    // wraparound, and the other three stay false. IntegerValueChangeRule does the opposite and
    // sets only the last flag.
    boolean shouldHandleValueOperatorExpressionLeadingToWraparound = true;
    return new IntegerWrongValueEnforcer(params,
                                         this,
                                         shouldHandleValueOperatorExpressionLeadingToWraparound,
                                         false,
                                         false,
                                         false);
  }
}
