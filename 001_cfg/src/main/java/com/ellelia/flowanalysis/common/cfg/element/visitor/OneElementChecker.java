package com.ellelia.flowanalysis.common.cfg.element.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

/**
 * Class wraps visitor adapters for visiting only single elements.
 */
public class OneElementChecker {

  private IPathElementVisitor _visitor = null;

  /**
   * Creates new path element visitor on single element wrapping visitor to use.
   * @param visitor visitor to use
   */
  public OneElementChecker(final IPathElementVisitor visitor) {
    super();
    this._visitor = visitor;
  }

  /**
   * @return Returns a wrapped visitor.
   */
  protected IPathElementVisitor getVisitor() {
    return this._visitor;
  }

  /**
   * Invoked {@link IPathElement#accept(IPathElementVisitor)} on given CFG entity
   * @param entity some CFG element.
   */
  public void visit(final IPathElement entity) {
    // Runs the same preVisit, accept and postVisit sequence that the interface expects of
    // elements; postVisit runs only when preVisit allowed the visit.
    if (this._visitor.preVisit(entity)) {
      entity.accept(this._visitor);
      this._visitor.postVisit(entity);
    }
  }

}
