/*
 * Adds an empty method-call visit to the control-flow adapter, so subclasses override only what
 * they need.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;

public class CfeVisitorAdapter extends ControlFlowVisitorAdapter implements ICfgElementVisitor {

  public void visit(IMethodCall methodCall) {
    // Nothing to do.
  }
}
