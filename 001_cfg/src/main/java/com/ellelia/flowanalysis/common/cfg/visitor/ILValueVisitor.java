/*
 * Callback that receives one lvalue per call during a traversal.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;

public interface ILValueVisitor {
  public void visit(ILValue lvalue);
}
