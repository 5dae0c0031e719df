/*
 * Serializable expression whose lvalues can be walked by an lvalue visitor, parent ones or all,
 * and which reports whether it may represent null.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;

import java.io.Serializable;

public interface ISimpleExpression extends IExpression, Serializable {
  
  public void visitParentLValues(ILValueVisitor visitor);

  public void visitAllLValues(ILValueVisitor visitor);
  
  public boolean mayRepresentNull();
}
