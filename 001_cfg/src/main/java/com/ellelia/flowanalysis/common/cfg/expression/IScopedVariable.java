/*
 * Simple lvalue whose visibility scope can be read and replaced; EMPTY is a shared zero-length
 * array for returning no variables.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;

public interface IScopedVariable extends ISimpleLValue {
  public static final IScopedVariable[] EMPTY = new IScopedVariable[0];

  public VariableVisibilityScope getScope();

  public void setScope(VariableVisibilityScope inScope);

}
