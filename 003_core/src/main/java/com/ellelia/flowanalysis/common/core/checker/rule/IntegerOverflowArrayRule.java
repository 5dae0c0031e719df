/*
 * Describes the integer-overflow rule for array and pointer access to the analysis framework. It
 * supplies the message patterns used for reports, the default cause and point messages, and the
 * enforcer that performs the check. Apart from getEnforcer, each method only returns constants
 * from Messages.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IntegerOverflowArrayRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Provides a description for integer overflow faults in array and pointer access.
 * @documented
 */
public class IntegerOverflowArrayRule extends CompositeRule {

  public IntegerOverflowArrayRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // When legacy messages are enabled for this rule's id, the known-index case uses one combined
    // pattern. Otherwise that case is split into separate before and beyond patterns, so the array
    // has either two or three entries.
    if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(this.getRuleDescription().getRuleId())) {
      return new String[] {Messages.INTEGER_OVERFLOW_SINGLE_POINTER,
                           Messages.INTEGER_OVERFLOW_ARRAY_MESSAGE_KNOWN_INDEX};
    }
    return new String[] {Messages.INTEGER_OVERFLOW_SINGLE_POINTER,
                         Messages.INTEGER_OVERFLOW_ARRAY_MESSAGE_KNOWN_INDEX_BEFORE,
                         Messages.INTEGER_OVERFLOW_ARRAY_MESSAGE_KNOWN_INDEX_BEYOND};
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.INTEGER_OVERFLOW_ARRAY_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new IntegerOverflowArrayRuleEnforcer(params, this);
  }
}
