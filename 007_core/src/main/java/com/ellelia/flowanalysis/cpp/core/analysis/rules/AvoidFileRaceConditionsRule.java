/*
 * Declares the composite rule for file race conditions, supplying its message texts and an
 * enforcer built from the bd-trs-filerace.xml model stream.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class AvoidFileRaceConditionsRule extends CompositeRule
{
  public AvoidFileRaceConditionsRule( final String sAnalyzerId,
      final IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    // There is exactly one pattern, and the enforcer formats violation messages with element 0,
    // filled with the file name or the expression text.
    return new String[]
      {
          Messages.TRS_FRC_MESSAGE
      };
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.TRS_FRC_CAUSE;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.TRS_FRC_POINT;
  }

  @Override
  public IRuleEnforcer getEnforcer( final ParameterizableMap params )
  {
    // The rule passes itself as the descriptor, which is how the enforcer reaches these messages.
    return new AvoidFileRaceConditionsRuleEnforcer(
        CppCSFARuleStrategy.getModelStream( "bd-trs-filerace.xml" ), params, this ); //$NON-NLS-1$

  }
}
