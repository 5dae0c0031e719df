/*
 * Read-only assertion element built as a conditional. It dispatches visitors to its own visit
 * overloads, reports at most one next element and declares no thrown types.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public class ROAssert extends ROConditional implements IAssert {

  private static final long serialVersionUID = 1L;

  public ROAssert() {
    // persistence
  }

  public ROAssert(IAssert source) {
    // ROConditional unwraps and copies the accessed values.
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
    // The static type ROAssert selects the matching visit overload.
    visitor.visit(this);
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.optimized.ROControlFlowElement#accept(com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor)
   */
  @Override
  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public final IControlFlowElement getNextFlowElement() {
    IControlFlowElement[] aPossibleNextFlowElements = getPossibleNextFlowElements();
    // Takes the first possible next element; when there is none it returns null instead of
    // throwing.
    return aPossibleNextFlowElements.length == 0
        ? null
        : aPossibleNextFlowElements[0];
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Returns the same empty array as ROConditional, so an assertion reports no exception types.
    return IModelGeneralType.EMPTY;
  }

}
