/*
 * Declares the composite rule for XML external entity injection, giving its message, cause and
 * point texts and creating its enforcer from the bd-security-xxexrc.xml model stream.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class AvoidXMLeXternalEntityInjectionRule extends CompositeRule
{
  public AvoidXMLeXternalEntityInjectionRule( final String sAnalyzerId,
      final IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    // The array has a single element, so any pattern lookup uses index 0.
    return new String[]
      {
          Messages.XXEXRC_MESSAGE
      };
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.XXEXRC_CAUSE;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.XXEXRC_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer( final ParameterizableMap params )
  {
    // A new enforcer and a freshly requested model stream are created on each call, and the rule
    // itself is passed as the last argument.
    return new AvoidXMLeXternalEntityInjectionRuleEnforcer(
        CppCSFARuleStrategy.getModelStream( "bd-security-xxexrc.xml" ), params, this ); //$NON-NLS-1$

  }
}
