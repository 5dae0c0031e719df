/*
 * Provides one shared state transition whose apply and unshare hooks leave the rule state
 * unchanged, for callers that need an IStateTransition but no effect.
 */
package com.ellelia.flowanalysis.common.core.rules;

/**
 * A state transition that does nothing.
 */
public final class DummyStateTransition implements IStateTransition {
    private static final long serialVersionUID = 8706906265639539532L;

    private DummyStateTransition() {
    }

    @Override
    public void apply(SimulationBasedRuleEnforcer.RuleState ruleState) {
        // nothing
    }

    @Override
    public void simulationStateUnshared(SimulationBasedRuleEnforcer.RuleState ruleState) {
        // nothing
    }

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final IStateTransition INSTANCE = new DummyStateTransition();
}
