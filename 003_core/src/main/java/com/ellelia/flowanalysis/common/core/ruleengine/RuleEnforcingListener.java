/*
 * No-op implementation of IRuleEnforcingListener: each callback ignores its arguments and returns
 * at once. A subclass can therefore override only the notifications it needs, for instance
 * elementProcessed alone to count processed elements.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public class RuleEnforcingListener implements IRuleEnforcingListener {

  @Override
  public void enforceInputStarted(ITestableInput input, int count, IProgressMonitor monitor) {
    // do nothing
  }

  @Override
  public void enforceInputFinished(ITestableInput input, IProgressMonitor monitor) {
    // do nothing
  }

  @Override
  public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] rules, IProgressMonitor monitor) {
    // do nothing
  }

  @Override
  public void enforcerFinished(IMethodCfg graph, IRuleEnforcer[] rules) {
    // do nothing
  }

  @Override
  public void elementProcessed() {
    // do nothing
  }
}
