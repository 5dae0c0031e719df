/*
 * Stateless factory that returns a new RuleRunner and a new PathElementSimulator on each call, so
 * every caller gets its own instances.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.IPathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.rules.IRuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.RuleRunner;

public final class RuleRunnerFactory implements IRuleRunnerFactory {

  @Override
  public RuleRunner createRuleRunner() {
    return new RuleRunner();
  }

  @Override
  public IPathElementSimulator createElementSimulator() {
    return new PathElementSimulator();
  }

}
