/*
 * Standard validator that supplies no path beginning completer and reports found violations
 * according to the flag given to its constructor.
 */
package com.ellelia.flowanalysis.common.core.rules;

public class NoPathCompletingValidator extends StandardViolationValidator
{
  private final boolean _notifyAboutFoundViolations;

  public NoPathCompletingValidator(IRuleEnforcer enforcer, boolean notifyAboutFoundViolations)
  {
    super(enforcer);
    _notifyAboutFoundViolations = notifyAboutFoundViolations;
  }

  @Override
  protected IPathBeginningCompleter getPathBeginningCompleter()
  {
    // Returns null, so this validator provides no completer for path beginnings.
    return null;
  }

  @Override
  public boolean notifyAboutFoundViolations()
  {
    return _notifyAboutFoundViolations;
  }
}
