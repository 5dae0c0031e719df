/*
 * Resource-leak rule for transactions that only supplies its messages; all tracking comes from the
 * parameterizable resource-leak base class.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public final class CNotClosedTransactionsRule extends CParameterizableResourceLeaksRule {

  public CNotClosedTransactionsRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  protected String getApiNote() {
    // Null means this rule gives no API note.
    return null;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.C_TRANSACTIONS_RULE_MESSAGE };
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.C_TRANSACTIONS_CRITICAL_POINT_MESSAGE;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.C_TRANSACTIONS_STARTING_POINT_MESSAGE;
  }

  @Override
  public String getTrackedVariablesMessage() {
    // Text used to describe the tracked transaction values in reports.
    return Messages.C_TRANSACTIONS_VALUE;
  }

}
