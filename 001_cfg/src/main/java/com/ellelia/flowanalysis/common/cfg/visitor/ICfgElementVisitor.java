/*
 * Extends the element visitor with an overload for method-call elements.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;

public interface ICfgElementVisitor extends ICfeVisitor {
  public void visit(IMethodCall methodCall);
}
