package com.ellelia.flowanalysis.common.precondition.argument.kind;

import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * The expression visitor for simple operators kinds retrieval
 */
public class KindSimpleExpressionVisitor extends AbstractExpressionVisitor
{
  /**
   * Stays UNKNOWN if the visited expression is none of the four handled types; reuse one instance
   * per expression, since no visit resets it.
   */
  private String _sKind = IVariableKind.UNKNOWN;

  /**
   * Gets the implemented kind.
   *
   * @return The kind.
   */
  public String getKind()
  {
    return _sKind;
  }

  /**
   * Visits the parameter.
   *
   * @param parameter_p The parameter to visit.
   */
  public void visit(Parameter parameter_p)
  {
    _sKind = IVariableKind.PARAMETER;
  }

  /**
   * Visits "this" reference.
   *
   * @param thisReference_p The reference to visit.
   */
  public void visit(ThisReference thisReference_p)
  {
    _sKind = IVariableKind.THIS;
  }

  /**
   * Visits the global variable.
   *
   * @param globalVariable_p The global variable to visit.
   */
  public void visit(GlobalVariable globalVariable_p)
  {
    IModelElement modelElement = globalVariable_p.getEnclosingElement();
    // A global whose enclosing element is a method is a static local of that method, so it is
    // reported separately from a true global.
    _sKind = ((modelElement instanceof IModelMethod) ? IVariableKind.LOCAL_STATIC_VAR : IVariableKind.GLOBAL);
  }

  /**
   * Visits the local variable.
   * 
   * @param localVariable_p The local variable to visit.
   */
  public void visit(LocalVariable localVariable_p)
  {
    _sKind = IVariableKind.LOCAL_VAR;
  }

}
