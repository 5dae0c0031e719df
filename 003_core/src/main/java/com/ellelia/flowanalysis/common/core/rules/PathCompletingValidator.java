/*
 * Takes its path beginning completer from the enforce engine of the SimulationBasedRuleEnforcer it
 * was built with.
 */
package com.ellelia.flowanalysis.common.core.rules;

/**
 * Validator that completes path beginnings with the enforce engine's path beginning completer.
 */
public class PathCompletingValidator extends StandardViolationValidator
{
  protected PathCompletingValidator(SimulationBasedRuleEnforcer enforcer)
  {
    super(enforcer);
  }

  protected final SimulationBasedRuleEnforcer getSimulationBasedEnforcer()
  {
    // The constructor accepts only a SimulationBasedRuleEnforcer, so this cast holds for the
    // enforcer passed there.
    return (SimulationBasedRuleEnforcer) getEnforcer();
  }

  @Override
  protected final IPathBeginningCompleter getPathBeginningCompleter()
  {
    // Final, so subclasses cannot replace the engine's completer.
    return getAbstractPathBeginningCompleter();
  }

  private RuleEngine.AbstractPathBeginningCompleter getAbstractPathBeginningCompleter()
  {
    return getSimulationBasedEnforcer().getEnforceEngine().getPathBeginningCompleter();
  }
}
