/*
 * Describes the rule for integer values that change on conversion. It returns the message
 * constants used in reports and adds an aggressiveMode flag to the rule parameters. It also builds
 * the shared IntegerWrongValueEnforcer, set up only for value-change conversion.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IntegerWrongValueEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Provides a description for different types of "value changed or conversion" faults.
 * @documented
 */
public class IntegerValueChangeRule extends CompositeRule {

  public IntegerValueChangeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.INTEGER_VALUE_CHANGE_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.INTEGER_VALUE_CHANGE_MESSAGE};
  }

  @Override
  protected String getTrackedVariablesMessage() {
    return Messages.INTEGER_VALUE_CHANGE_TRACKED_VAR;
  }

  /**
   * @documented
   * Toggles aggressive analysis mode.
   */
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Starts from the inherited parameter map and adds one boolean, aggressiveMode, read from the
    // test configuration for this rule.
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "aggressiveMode");
    return result;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Only the last of the four boolean flags is true, which selects value-change conversion
    // handling. IntegerWraparoundRule uses the same enforcer class but sets only the first flag.
    boolean shouldHandleValueChangeConversion = true;
    return new IntegerWrongValueEnforcer(params, this, false, false, false, shouldHandleValueChangeConversion);
  }
}
