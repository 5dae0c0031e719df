/*
 * Common contract for graph expressions: each exposes an array of simple expressions, accepts an
 * expression visitor and can be handed to a graph processor.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;

public interface IExpression extends IIdentifiable {   
   
  public ISimpleExpression[] getValues();
  
  public void accept(IExpressionVisitor visitor);
  
  public void processExpression(ICfgProcessor processor);

}
