/*
 * Configures the multithreading check for use of different critical sections. It supplies one
 * message pattern, the cause, point and tracked-variable labels, and one enforcer per parameter
 * set. Duplicate findings go to the point-message handler, and a common thread-data rule with this
 * rule's id and description is attached as an additional analyzer.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.core.rules.trs.DifferentCriticalSectionsUsageRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class DifferentCriticalSectionsUsageRule extends AbstractMultithreadingCompositeRule
{
  public DifferentCriticalSectionsUsageRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    return new DifferentCriticalSectionsUsageRuleEnforcer(params, this);
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[] {Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_ERROR_MESSAGE};
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_CAUSE;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_POINT;
  }

  @Override
  protected String getTrackedVariablesMessage()
  {
    // Overrides the caption that reports use for tracked variables.
    return Messages.DIFFERENT_CRITICAL_SECTIONS_USAGE_TRACKED_VARIABLES;
  }

  @Override
  public DuplicateHandler getRulePostProcessor()
  {
    // Returns the shared POINT_MESSAGE constant as is rather than building a new post-processor.
    return DuplicateHandler.POINT_MESSAGE;
  }
  
  @Override
  public CompositeRule getAdditionalAnalyzer() {
    // Each call creates a new companion rule instance.
    return new CommonThreadDataRule(getAnalyzerId(), getRuleDescription());
  }
}
