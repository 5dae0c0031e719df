package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.trs.DifferentCriticalSectionsUsageRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.Arrays;
import java.util.List;

/**
 * Determines whether within a path critical sections from different synchronization objects are used.
 * 
 */
public class CppDifferentCriticalSectionsUsageRuleEnforcer extends DifferentCriticalSectionsUsageRuleEnforcer
{
  /** Constructor.
   * @param parameters Rule parameters, not null
   * @param descriptor Rule descriptor, not null  */
  public CppDifferentCriticalSectionsUsageRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor)
  {
    super(parameters, descriptor);
  }

  @Override
  protected boolean isExcludedLockStrategy(ILValue lock){
    // Only global variables whose name is exactly one of the tags match; any other lvalue is never
    // excluded.
    if (lock instanceof GlobalVariable && _LOCK_STRATEGIES.contains(((GlobalVariable)lock).getName())) {
      return true;
    }
    return false;
  }

  /** Names of lock strategy tags which are excluded */
  private List<String> _LOCK_STRATEGIES = Arrays.asList(new String[] {
      "defer_lock",
      "try_to_lock",
      "adopt_lock"
  });

}
