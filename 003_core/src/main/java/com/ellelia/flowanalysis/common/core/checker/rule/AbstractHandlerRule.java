/*
 * Base for handler rules reported at the function exit point: it supplies an empty array, not
 * null, as the error message patterns and switches violation validation off, leaving the rest to
 * subclasses.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractHandlerRule extends Rule
{
  public AbstractHandlerRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String[] getErrorMessagePatterns( )
  {
    return new String[0];
  }

  @Override
  public String getDefaultPointMessage( )
  {
    return Messages.FUNCTION_EXIT;
  }

  @Override
  public boolean usesViolationValidation( )
  {
    return false;
  }
}
