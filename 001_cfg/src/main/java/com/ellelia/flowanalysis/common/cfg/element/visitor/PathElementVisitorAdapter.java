/*
 * Gives every path element visitor callback an empty default, so a subclass overrides only the
 * callbacks it needs. With preVisit returning true, every element is visited and then post-visited
 * by default.
 */
package com.ellelia.flowanalysis.common.cfg.element.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.visitor.ControlFlowVisitorAdapter;

/**
 * Adapter with default empty implementation {@link IPathElementVisitor}.
 */
public class PathElementVisitorAdapter extends ControlFlowVisitorAdapter
  implements IPathElementVisitor {

  /**
   * {@inheritDoc}
   */
  public boolean preVisit(final IPathElement element) {
    // Returning true means that, under the accept protocol, each element gets its visit and
    // postVisit calls unless a subclass filters here.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public void postVisit(final IPathElement element) {
    // empty
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final MethodEntering methodCall) {
    // empty
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final MethodExit methodCall) {
    // empty
  }

}
