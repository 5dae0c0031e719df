/*
 * Provides do-nothing defaults for every element kind in ICfeVisitor, and funnels related kinds
 * into shared protected hooks. Switch, if and assert go to visitConditional. Scope start and end
 * go to visitScopeBoundary. Lock acquire and release go to visitSynchElement. Simple assignment
 * goes to visitDefinitionCfe. Throw, return, jump, no-op, deallocation and unprocessed-code visits
 * have no hook and do nothing. A subclass can override one hook to handle a whole group, or a
 * single visit for one kind. Overriding a specific visit without calling super skips the group
 * hook for that kind.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBoundary;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISynchElement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;

public class ControlFlowVisitorAdapter implements ICfeVisitor {

  /**
   * Switch and if share visitConditional; a subclass that must tell them apart overrides these
   * visits instead of the hook.
   */
  public void visit(ISwitchStatement switchStatement) {
    visitConditional(switchStatement);
  }

  public void visit(IIfStatement ifStatement) {
    visitConditional(ifStatement);
  }

  public void visit(IThrowStatement statement) {
  }

  public void visit(IReturnStatement returnStatement) {
  }

  public void visit(IAssert assertElement) {
    visitConditional(assertElement);
  }

  public void visit(IScopeStart scopeStart) {
    visitScopeBoundary(scopeStart);
  }

  public void visit(IScopeEnd scopeEnd) {
    visitScopeBoundary(scopeEnd);
  }

  public void visit(ISimpleAssignment definition) {
    visitDefinitionCfe(definition);
  }

  public void visit(IJumpInFlow jumpInFlow) {
  }

  public void visit(INoOp noOp) {
  }

  public void visit(IAcquireLockElement acquireLockElement) {
    visitSynchElement(acquireLockElement);
  }

  public void visit(IReleaseLockElement releaseLockElement) {
    visitSynchElement(releaseLockElement);
  }

  public void visit(IDeallocation deallocation) {
  }

  /**
   * Has an empty default like the others; CfgComplexityEvaluator overrides it to stop its
   * evaluation.
   */
  public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
  }

  /**
   * The protected hooks are the intended extension points and are called only from the visit
   * methods above.
   */
  protected void visitDefinitionCfe(IDefinitionCfe definition) {
    // Nothing to do by default.
  }

  protected void visitConditional(IConditional conditional) {
    // Nothing to do by default.
  }

  protected void visitScopeBoundary(IScopeBoundary scopeBoundary) {
    // Nothing to do by default.
  }

  protected void visitSynchElement(ISynchElement synchElement) {
    // Nothing to do by default.
  }
}
