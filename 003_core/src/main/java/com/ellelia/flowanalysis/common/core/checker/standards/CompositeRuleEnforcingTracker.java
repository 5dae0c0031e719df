/*
 * Fans out each rule-enforcing event to an array of listeners, calling them in array order with
 * the same arguments, so several trackers can watch one enforcement run as a single listener. The
 * array reference is kept as given, not copied. An exception from one listener stops delivery of
 * that event to the listeners after it.
 */
package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public class CompositeRuleEnforcingTracker extends RuleEnforcingListener {
  /**
   * Array order is the order in which listeners hear each event.
   */
  RuleEnforcingListener[] _listeners;
  
  public CompositeRuleEnforcingTracker(RuleEnforcingListener[] listeners) {
    _listeners = listeners;
  }
  
  @Override
  public void enforceInputStarted(ITestableInput input, int totalCount, IProgressMonitor monitor) {
    for (RuleEnforcingListener listener : _listeners) {
      listener.enforceInputStarted(input, totalCount, monitor);
    }
  }
  
  @Override
  public void enforceInputFinished(ITestableInput input, IProgressMonitor monitor) {
    for (RuleEnforcingListener listener : _listeners) {
      listener.enforceInputFinished(input, monitor);
    }
  }
  
  @Override
  public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] aRules, IProgressMonitor monitor) {
    // The same aRules array and monitor reach every listener, so a change one listener makes to
    // them is seen by the ones after it.
    for (RuleEnforcingListener listener : _listeners) {
      listener.enforcerStarted(graph, aRules, monitor);
    }
  }
  
  @Override
  public void enforcerFinished(IMethodCfg graph, IRuleEnforcer[] rules) {
    for (RuleEnforcingListener listener : _listeners) {
      listener.enforcerFinished(graph, rules);
    }
  }
  
  @Override
  public void elementProcessed() {
    for (RuleEnforcingListener listener : _listeners) {
      listener.elementProcessed();
    }
  }
}
