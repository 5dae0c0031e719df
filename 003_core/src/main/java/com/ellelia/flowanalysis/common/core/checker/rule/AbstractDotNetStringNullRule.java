/*
 * Specializes the .NET null-pointer rule only in its reporting: the default point message becomes
 * the string-null text, while parameters and null-checking defaults are inherited unchanged.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.checker.standards.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractDotNetStringNullRule extends AbstractDotNetNullPointerRule
{
  protected AbstractDotNetStringNullRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultPointMessage( )
  {
    return Messages.StringNullRule_VIOLATION_POINT;
  }
}
