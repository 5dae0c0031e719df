/*
 * Lookups keyed by ILValue: a field's recorded Value and IModelType, plus a boolean test made on a
 * container lvalue.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelType;

public interface IFinalsMap {

	public Value getFinalValue(ILValue field);

	public IModelType getFinalType(ILValue field);

	public boolean isFieldFinalCreatedOnlyWithConstructor(ILValue container);

}
