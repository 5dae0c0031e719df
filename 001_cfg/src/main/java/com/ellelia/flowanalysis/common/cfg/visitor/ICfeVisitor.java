/*
 * Declares one visit overload per control-flow element kind. An element calls back the overload
 * for its own kind through accept, as CfgComplexityEvaluator does with cfe.accept(this). Method
 * calls are not covered here; ICfgElementVisitor adds them. Every implementor must supply all
 * these overloads, so adding a kind here means updating each implementor.
 * ControlFlowVisitorAdapter supplies empty defaults that subclasses can extend.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;

public interface ICfeVisitor {
  public void visit(ISwitchStatement switchStatement);

  public void visit(IIfStatement ifStatement);

  public void visit(IAssert assertElement);

  public void visit(IScopeStart scopeStart);

  public void visit(IScopeEnd scopeEnd);

  public void visit(IAcquireLockElement acquireLockElement);

  public void visit(IReleaseLockElement releaseLockElement);

  public void visit(IThrowStatement statement);

  public void visit(IReturnStatement returnStatement);

  public void visit(ISimpleAssignment definition);

  public void visit(IJumpInFlow jumpInFlow);

  public void visit(INoOp noOp);

  public void visit(IDeallocation deallocation);

  public void visit(IUnprocessedCodeElement unprocessedCodeElement);
}
