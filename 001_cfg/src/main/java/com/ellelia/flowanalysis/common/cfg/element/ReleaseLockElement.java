package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

/**
 * Represents 'synchronization' block end.
 * It relates with the locking portion - an expression pointing to the locking object.
 */
public class ReleaseLockElement extends SynchElement implements IReleaseLockElement {
  /**
   * This adds no state to SynchElement; it exists so that visitors dispatch to the
   * release-specific visit method.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * @param elementLocation Location of element in the source code
   * @param finallyBlock Finally block to which this element belongs
   * @param locked Target locked object
   * @param originalLockedExpression Actually locked object, see {@link SynchElement#getOriginallyLocked}
   */
  public ReleaseLockElement(SourceLocation elementLocation, ChangeableBlock finallyBlock,
                            ISimpleExpression locked, ISimpleExpression originalLockedExpression) {
    super(elementLocation, finallyBlock, locked, originalLockedExpression);
  }

/*
 * Element
 */
  public void accept(ICfgElementVisitor visitor) {
    visitor.visit(this);
  }

  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }
}
