/*
 * Multithreading composite rule that pairs a CppBitFieldLockEnforcer with a CommonThreadDataRule
 * run as its additional analyzer. The additional analyzer supplies the lock state that the
 * enforcer checks before each report.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppBitFieldLockRule extends AbstractMultithreadingCompositeRule {
    
/**
 * Built on first request and reused on later calls.
 */
private ParameterizableMap parametersMap = null;

public static final String REPORT_ALL_BIT_FIELDS = "reportAllBitFields"; //$NON-NLS-1$

public CppBitFieldLockRule(String sAnalyzerId, IRuleDescription ruleDescription) {
  super(sAnalyzerId, ruleDescription);
}

@Override
public String[] getErrorMessagePatterns() {
  // Order matters: the enforcer formats index 0 with the expression and the neighbouring field's
  // name, and index 1 with the expression alone.
  return new String[]{
      Messages.TRS_BITLOCK_MESSAGE_1, 
      Messages.TRS_BITLOCK_MESSAGE_2
  };
}

@Override
protected ParameterizableMap getRuleParametersMap() {
  if (parametersMap != null) {
    return parametersMap;
  }
  parametersMap = super.getRuleParametersMap();
  
  return parametersMap;
}

@Override
public IRuleEnforcer getEnforcer(ParameterizableMap params) {
  return new CppBitFieldLockEnforcer(params, this);
}

@Override
public String getDefaultCauseMessage() {
  return Messages.PathStart_POINT;
}

@Override
public String getDefaultPointMessage() {
    return Messages.TRS_BITLOCK_POINT;
}

@Override
public CompositeRule getAdditionalAnalyzer() {
  // Each call returns a new thread-data rule carrying this rule's analyzer id and description.
  return new CommonThreadDataRule(getAnalyzerId(), getRuleDescription());
}

}
