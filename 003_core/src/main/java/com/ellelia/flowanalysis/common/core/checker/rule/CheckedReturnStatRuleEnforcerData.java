/*
 * Collects the statistical checked-return findings of one rule run so the post-processor can
 * filter them later. Adding and merging are synchronized, so several enforcers can feed or combine
 * instances.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.checker.rule.CheckedReturnStatRulePostProcessor.Data;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;

import java.util.ArrayList;
import java.util.List;

public class CheckedReturnStatRuleEnforcerData extends RuleEnforcerData<Data>
{
  private static final long serialVersionUID = 3348562840124844036L;
  
  /**
   * getViolations returns this list itself, not a copy, and reads of it are not synchronized.
   */
  private final List<Data> _violations = new ArrayList<Data>();

  public CheckedReturnStatRuleEnforcerData(IRulePostProcessor rulePostProcessor)
  {
    super(rulePostProcessor);
  }

  public List<Data> getViolations()
  {
    return _violations;
  }

  @Override
  public synchronized void processData(Data data)
  {
    _violations.add(data);
  }

  @Override
  public synchronized void merge(RuleEnforcerData<Data> other)
  {
    // The cast requires the other object to be this same type; any other subclass throws
    // ClassCastException. Duplicate entries are kept.
    final CheckedReturnStatRuleEnforcerData otherData = (CheckedReturnStatRuleEnforcerData)other;
    _violations.addAll(otherData._violations);
  }
}
