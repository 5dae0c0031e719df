/*
 * Rule for using an iterator of a container after the container was modified: it supplies the
 * cause, point, rule and error messages and labels for tracked variables and collections. Its
 * enforcer is a CppModifiedCollectionIteratorUsageRuleEnforcer built with the "bd-co-itmod.xml"
 * model; subclasses such as the string rule keep these messages and swap the enforcer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;
import java.util.LinkedHashMap;

public class ParameterizableCppIncorrectIteratorUsageRule extends Rule {

  public ParameterizableCppIncorrectIteratorUsageRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    // The labels map is built once per rule instance by the static helper before the base
    // constructor stores it.
    super(sAnalyzerId, ruleDescription, createTrackedVariablesMessages());
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call opens the model stream anew and hands it to a fresh enforcer together with this
    // rule as its descriptor.
    InputStream[] _modelUrls = { CppCSFARuleStrategy.getModelStream("bd-co-itmod.xml") };
    return new CppModifiedCollectionIteratorUsageRuleEnforcer(params, this, _modelUrls);
  }

  public String getDefaultCauseMessage() {
    return Messages.ModifiedContainerIteratorUsage_CAUSE;
  }

  public String getDefaultPointMessage() {
    return Messages.ModifiedContainerIteratorUsage_POINT;
  }

  /**
   * Returns the same text as the default point message.
   */
  public String getTrackedVariablesMessage() {
    return Messages.ModifiedContainerIteratorUsage_POINT;
  }

  public String getDefaultRuleAdditionalImportantPointMessage() {
    return Messages.ModifiedContainerIteratorUsage_RULE;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Four message patterns, in the order MESSAGE_0 to MESSAGE_3.
    return new String[] { Messages.ModifiedContainerIteratorUsage_MESSAGE_0, Messages.ModifiedContainerIteratorUsage_MESSAGE_1,
      Messages.ModifiedContainerIteratorUsage_MESSAGE_2, Messages.ModifiedContainerIteratorUsage_MESSAGE_3, };
  }

  /**
   * LinkedHashMap keeps the order: tracked variables first, then tracked collections.
   */
  private static LinkedHashMap<String, String> createTrackedVariablesMessages() {
    LinkedHashMap<String, String> trackedVariablesMessages = new LinkedHashMap<String, String>();
    trackedVariablesMessages.put("Tracked variables", Messages.ModifiedContainerIteratorUsage_TRACKED_ENUMERATORS); //$NON-NLS-1$
    trackedVariablesMessages.put("Tracked collections", Messages.ModifiedContainerIteratorUsage_TRACKED_CONTAINER); //$NON-NLS-1$
    return trackedVariablesMessages;
  }
}
