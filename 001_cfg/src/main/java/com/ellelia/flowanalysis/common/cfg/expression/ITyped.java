/*
 * Simple expression that reports its model type through getType.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public interface ITyped extends ISimpleExpression {

  public IModelGeneralType getType();
}
