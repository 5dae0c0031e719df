/*
 * Serializable expression that yields a Value when asked for one of a given model type.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.io.Serializable;

public interface IValueProvider extends IExpression, Serializable {

  public Value getValue(IModelGeneralType inType);
}
