/*
 * Supplies the fixed cause, point and message texts for the managed-resource-in-finalizer rule and
 * switches violation validation off. The single-element pattern array is built anew on each call,
 * so a caller changing it does not affect later calls.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class AbstractManagedResourceInFinalizerRule extends Rule
{
  protected AbstractManagedResourceInFinalizerRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultCauseMessage( )
  {
    return Messages.ManagedResourceInFinalizer_CAUSE;
  }

  @Override
  public String getDefaultPointMessage( )
  {
    return Messages.ManagedResourceInFinalizer_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns( )
  {
    return new String[] { Messages.ManagedResourceInFinalizer_MESSAGE };
  }

  @Override
  public boolean usesViolationValidation( )
  {
    return false;
  }
}
