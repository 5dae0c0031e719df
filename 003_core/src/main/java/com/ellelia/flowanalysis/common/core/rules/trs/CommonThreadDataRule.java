/*
 * Defines the composite rule for mutex lock tracking along flow paths, and hands its enforcement
 * to a new CommonThreadDataRuleEnforcer built from the given parameters.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.security.DummyRuleDescription;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Composite rule tracking the mutex locks held along flow paths.
 */
public class CommonThreadDataRule extends CompositeRule {
  
  public CommonThreadDataRule(String id, IRuleDescription description) {
    // The super description is a DummyRuleDescription with the fixed name BD.COMMON.TRS that
    // reuses only the separator of the passed description; the id argument is not passed on.
    super(null, new DummyRuleDescription("BD.COMMON.TRS", description.getSeparator())); //$NON-NLS-1$
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return null;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a fresh enforcer, so lock snapshots and clone counters are never shared
    // between enforcers.
    return new CommonThreadDataRuleEnforcer(params, this);
  }
}
