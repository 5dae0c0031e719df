package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.IPathElementSimulator;

/**
 * Supplies runners and element simulators to rule enforcers; it is passed to them in initialize.
 */
public interface IRuleRunnerFactory {
   /**
    * @return Utility object for running the rule in an actual lightweight core.
    */
   RuleRunner createRuleRunner();

   /**
    * @return Utility object for running code samples in an actual lightweight core.
    */
   IPathElementSimulator createElementSimulator();
}
