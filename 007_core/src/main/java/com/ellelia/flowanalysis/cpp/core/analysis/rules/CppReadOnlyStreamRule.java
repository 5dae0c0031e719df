/*
 * Ties a composite read-only stream rule to the shared ReadOnlyStreamRuleEnforcer, which reads the
 * "bd-pb-open-readwrite-file.xml" model, and supplies the rule's message texts.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ReadOnlyStreamRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppReadOnlyStreamRule extends CompositeRule {
 public CppReadOnlyStreamRule(String sAnalyzerId, IRuleDescription ruleDescription) {
  super(sAnalyzerId, ruleDescription);
 }
 
 @Override
 public String[] getErrorMessagePatterns() {
  return new String[]{Messages.ReadOnlyStreamRule_MESSAGE};
 }
 
 public IRuleEnforcer getEnforcer(ParameterizableMap params) {
  // Uses the same model file as the read/write access stream rule, so both rules share one
  // description of file-opening calls.
  return new ReadOnlyStreamRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-open-readwrite-file.xml"), params, this);
 }
 
 public String getDefaultPointMessage() {
  return Messages.ReadOnlyStreamRule_POINT;
 }
 
 public String getDefaultCauseMessage() {
  return Messages.PathStart_POINT;
 }
}
