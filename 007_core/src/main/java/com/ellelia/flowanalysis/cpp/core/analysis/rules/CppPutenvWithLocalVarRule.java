/*
 * Ties a composite rule that flags putenv calls using local variables to a shared enforcer, which
 * reads the "bd-pb-putenv.xml" model. It also supplies the rule's message, cause and point texts.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.PutenvWithLocalVarEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppPutenvWithLocalVarRule extends CompositeRule {
 public CppPutenvWithLocalVarRule(String sAnalyzerId, IRuleDescription ruleDescription) {
  super(sAnalyzerId, ruleDescription);
 }

 public String[] getErrorMessagePatterns() {
  return new String[]{Messages.PUTENV_WITH_LOCAL_VAR_MESSAGE};
 }
 
 public String getDefaultCauseMessage() {
  return Messages.PathStart_POINT;
 }
 
 public String getDefaultPointMessage() {
  return Messages.PUTENV_WITH_LOCAL_VAR_POINT;
 }

 public IRuleEnforcer getEnforcer(ParameterizableMap params) {
  // A new enforcer and a new model stream are created on every call.
  return new PutenvWithLocalVarEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-putenv.xml"), params, this);
 }
}
