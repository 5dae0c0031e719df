/*
 * Callback contract for watching rule enforcement. RuleEnforcerRunner brackets a testable input
 * with the input started and finished calls, passing the item count on start. It brackets each
 * visited graph with enforcerStarted and enforcerFinished, and signals elementProcessed for each
 * fetched element.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public interface IRuleEnforcingListener {
  
  public void enforceInputStarted(ITestableInput input, int count, IProgressMonitor monitor);
  
  public void enforceInputFinished(ITestableInput input, IProgressMonitor monitor);
  
  public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] aRules, IProgressMonitor monitor);
  
  public void enforcerFinished(IMethodCfg graph, IRuleEnforcer[] aRules);

  public void elementProcessed();
}
