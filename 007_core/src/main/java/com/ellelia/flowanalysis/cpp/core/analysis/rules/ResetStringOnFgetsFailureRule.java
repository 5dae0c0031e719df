/*
 * A composite rule whose enforcer is a ResetStringOnFgetsFailureEnforcer built from the
 * bd-pb-fgets.xml model stream, which CppCSFARuleStrategy supplies. The rule also provides the
 * message, cause and point texts used when reporting.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ResetStringOnFgetsFailureRule extends CompositeRule {

  public ResetStringOnFgetsFailureRule(String analyzerID, IRuleDescription description) {
    super(analyzerID, description);
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // A fresh enforcer and model stream are created on each call, with this rule acting as the
    // descriptor.
    return new ResetStringOnFgetsFailureEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-fgets.xml"), parameters, this); //$NON-NLS-1$
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    // The enforcer formats index 0 with two arguments: the expression's presentation and the
    // matched method's name.
    return new String[] { Messages.RESET_STRINGS_FGETPOS_MESSAGE };
  }

  public String getDefaultCauseMessage() {
    return Messages.RESET_STRINGS_FGETPOS_CAUSE;
  }

  public String getDefaultPointMessage() {
    return Messages.RESET_STRINGS_FGETPOS_POINT;
  }

}
