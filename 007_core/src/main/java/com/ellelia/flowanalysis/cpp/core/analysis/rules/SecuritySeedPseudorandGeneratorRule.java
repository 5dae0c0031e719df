/*
 * A composite rule that delegates all checking to the shared SeedPseudorandGeneratorRuleEnforcer,
 * configured with the bd-security-rand.xml model stream from CppCSFARuleStrategy. Its own code
 * only supplies the rule's three violation message patterns and its construction.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SeedPseudorandGeneratorRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class SecuritySeedPseudorandGeneratorRule extends CompositeRule {

  public SecuritySeedPseudorandGeneratorRule(String sAnalyzerId, IRuleDescription description) {
    super(sAnalyzerId, description);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The order of these three patterns matters, because the enforcer picks its message from this
    // array by index.
    return new String[] { Messages.SECURITY_RAND_MESSAGE_VIOLATION_1, 
                          Messages.SECURITY_RAND_MESSAGE_VIOLATION_2, 
                          Messages.SECURITY_RAND_MESSAGE_VIOLATION_3 };
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // A new enforcer and model stream are created on each call, with this rule passed as the
    // descriptor.
    return new SeedPseudorandGeneratorRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-security-rand.xml"), parameters, this); //$NON-NLS-1$
  }

}
