/*
 * Thin base class that ties the parameterizable resource-leak rule to these rule classes without
 * adding behaviour.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ParameterizableResourceLeaksRule;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CParameterizableResourceLeaksRule extends ParameterizableResourceLeaksRule {

  /**
   * Protected, so only subclasses such as CNotClosedTransactionsRule can create it.
   */
  protected CParameterizableResourceLeaksRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

}
