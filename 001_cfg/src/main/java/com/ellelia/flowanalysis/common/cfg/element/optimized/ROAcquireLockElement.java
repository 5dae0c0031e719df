/*
 * Read-only lock acquisition element whose state is copied entirely by ROSynchElement; it only
 * adds visitor dispatch.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

public class ROAcquireLockElement extends ROSynchElement implements IAcquireLockElement {

  private static final long serialVersionUID = 1L;

  /**
   * Leaves the fields empty for the persistence layer to fill.
   */
  public ROAcquireLockElement() {
    // persistence
  }

  public ROAcquireLockElement(IAcquireLockElement source) {
    super(source);
  }

  ///////////////////////////////////////////////////////////////////////////
  // visitor pattern
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.optimized.ROControlFlowElement#accept(com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor)
   */
  @Override
  public void accept(ICfgElementVisitor visitor) {
    // Passing this selects, at compile time, the visit overload that matches this class's static
    // type; the path visitor below works the same way.
    visitor.visit(this);
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.optimized.ROControlFlowElement#accept(com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor)
   */
  @Override
  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

}
