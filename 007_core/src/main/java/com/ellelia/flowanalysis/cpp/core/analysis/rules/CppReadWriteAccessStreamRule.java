/*
 * Ties a composite read/write access stream rule to the shared ReadWriteAccessStreamEnforcer,
 * which reads the "bd-pb-open-readwrite-file.xml" model, and supplies its message, point and cause
 * texts.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ReadWriteAccessStreamEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppReadWriteAccessStreamRule extends CompositeRule {
 public CppReadWriteAccessStreamRule(String sAnalyzerId, IRuleDescription ruleDescription) {
  super(sAnalyzerId, ruleDescription);
 }

 @Override
 public String[] getErrorMessagePatterns() {
  return new String[]{Messages.ReadWriteAccessStream_MESSAGE};
 }

 public IRuleEnforcer getEnforcer(ParameterizableMap params) {
  return new ReadWriteAccessStreamEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-open-readwrite-file.xml"), params, this);
 }

 public String getDefaultPointMessage() {
  return Messages.ReadWriteAccessStream_POINT;
 }
 
 public String getDefaultCauseMessage() {
  // Unlike the read-only stream rule, this rule has its own cause message instead of the
  // path-start text.
  return Messages.ReadWriteAccessStream_CAUSE;
 }

}
