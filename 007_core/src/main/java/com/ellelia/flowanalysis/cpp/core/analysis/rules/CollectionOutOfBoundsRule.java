/*
 * Rule definition for collection out-of-bounds checks that gives its CompositeRule base an
 * enforcer, message patterns and default messages. Each getEnforcer call builds a new
 * CollectionOutOfBoundsRuleEnforcer from the "bd-pb-coob.xml" model stream, the caller's
 * parameters and this rule.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CollectionOutOfBoundsRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CollectionOutOfBoundsRule extends CompositeRule {
  public CollectionOutOfBoundsRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new CollectionOutOfBoundsRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-coob.xml"), params, this);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // A new array is built on every call, so a caller may change it without affecting later calls,
    // and the three patterns keep their fixed order.
    return new String[]{com.ellelia.flowanalysis.common.core.rules.Messages.COLLECTION_OUT_OF_BOUNDS_MESSAGE_0,
            com.ellelia.flowanalysis.common.core.rules.Messages.COLLECTION_OUT_OF_BOUNDS_MESSAGE_1,
            com.ellelia.flowanalysis.common.core.rules.Messages.COLLECTION_OUT_OF_BOUNDS_MESSAGE_2};
  }

  @Override
  public String getDefaultCauseMessage() {
    return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_START_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return com.ellelia.flowanalysis.common.core.rules.Messages.COLLECTION_OUT_OF_BOUNDS_POINT;
  }
}
