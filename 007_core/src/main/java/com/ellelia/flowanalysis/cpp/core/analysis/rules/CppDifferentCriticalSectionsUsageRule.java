/*
 * A rule for paths that use critical sections of different synchronization objects. Its only
 * C/C++-specific part is the enforcer it creates, which excludes the lock-strategy globals
 * defer_lock, try_to_lock and adopt_lock.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.DifferentCriticalSectionsUsageRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppDifferentCriticalSectionsUsageRule extends DifferentCriticalSectionsUsageRule
{
  public CppDifferentCriticalSectionsUsageRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    return new CppDifferentCriticalSectionsUsageRuleEnforcer(parameters, this);
  }
}
