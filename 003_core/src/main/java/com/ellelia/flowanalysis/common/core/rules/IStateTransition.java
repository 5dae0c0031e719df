package com.ellelia.flowanalysis.common.core.rules;

import java.io.Serializable;

/**
 * Describes a transition of a rule state at a particular point of the analyzed CFG.
 * 
 */
public interface IStateTransition extends Serializable {

   /**
    * Performs client-defined operations on the rule state.
    */
   void apply(SimulationBasedRuleEnforcer.RuleState state);

   /**
    * An optional notification which suggests that a client-rule should remove all references to the
    * {@code simulationState} object inside {@code state}, as this state is no longer valid and will be changed.
    */
   void simulationStateUnshared(SimulationBasedRuleEnforcer.RuleState state);

}
