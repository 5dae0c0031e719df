/*
 * Bundles several path element visitors behind one visitor by forwarding each callback to every
 * wrapped visitor in array order. The only callback that can stop forwarding is preVisit, which
 * returns false as soon as one visitor rejects the element. Under the accept protocol, the element
 * is then skipped for all visitors, and neither its visit nor its postVisit is reached for any of
 * them. The visitors share nothing through this class; the order only decides which visitor sees
 * each element first.
 */
package com.ellelia.flowanalysis.common.cfg.element.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;

/**
 * Pack visitors to apply as single visitor.
 */
public final class CompositePathElementVisitor implements IPathElementVisitor {

  /**
   * The array is kept as passed, not copied, so later changes to it by the caller change which
   * visitors are called.
   */
  private final IPathElementVisitor[] _aVisitors;

  /**
   * Creates new composite path element visitor based on given visitors.
   * @param aVisitors visitors which element visit is delegated
   */
  public CompositePathElementVisitor(final IPathElementVisitor[] aVisitors) {
    super();
    this._aVisitors = aVisitors;
  }

  /**
   * {@inheritDoc}
   */
  public void postVisit(final IPathElement element) {
    // Reaches every visitor; under the accept protocol this runs only after every visitor's
    // preVisit returned true.
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].postVisit(element);
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean preVisit(final IPathElement element) {
    // Stops at the first rejection, so with visitors A, B and C where B returns false, C's
    // preVisit never runs and the whole result is false. An empty array returns true.
    for (int i = 0; i < this._aVisitors.length; i++) {
      if (!this._aVisitors[i].preVisit(element)) {
        return false;
      }
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final ISwitchStatement switchStatement) {
    // Each visit overload forwards without filtering, so no visitor can keep the others from
    // seeing an element at this stage.
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(switchStatement);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IIfStatement ifStatement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(ifStatement);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IThrowStatement throwStatement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(throwStatement);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IReturnStatement returnStatement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(returnStatement);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final MethodExit methodExit) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(methodExit);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final MethodEntering methodEntering) {
    // Method entering elements are forwarded like any other element, with no special handling of
    // the call they wrap.
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(methodEntering);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IScopeStart scopeStart) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(scopeStart);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IScopeEnd scopeEnd) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(scopeEnd);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IAssert assertElement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(assertElement);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final ISimpleAssignment definition) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(definition);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IJumpInFlow jumpInFlow) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(jumpInFlow);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final INoOp noOp) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(noOp);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IAcquireLockElement acquireLockElement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(acquireLockElement);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void visit(final IReleaseLockElement releaseLockElement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(releaseLockElement);
    }
  }

  /**
   * Forwarded in array order like the other overloads, though it carries no inherited doc comment.
   */
  public void visit(IDeallocation deallocation) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(deallocation);
    }
  }

  /**
   * Forwarded in array order like the other overloads, so unprocessed code reaches every visitor.
   */
  public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
    for (int i = 0; i < this._aVisitors.length; i++) {
      this._aVisitors[i].visit(unprocessedCodeElement);
    }
  }
}
