/*
 * A state transition that, when applied, builds a rule listener for the given rule state through
 * the subclass factory and activates it on that state; unsharing the simulation state needs no
 * work here.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;

public abstract class RuleListenerActivation implements IStateTransition
{
	protected RuleListenerActivation()
	{
	}

	@Override
	public void apply(RuleState ruleState)
	{
		ruleState.activate(createRuleListener(ruleState));
	}

	@Override
	public final void simulationStateUnshared(RuleState ruleState)
	{
		
	}
	
	protected abstract RuleListener createRuleListener(RuleState ruleState);
	
	private static final long serialVersionUID = 1L;
}
