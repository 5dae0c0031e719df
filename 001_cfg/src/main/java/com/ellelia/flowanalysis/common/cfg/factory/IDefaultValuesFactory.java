/*
 * Maps a model type to the Value used as that type's default.
 */
package com.ellelia.flowanalysis.common.cfg.factory;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public interface IDefaultValuesFactory {
  Value getDefaultValue(IModelGeneralType type);
}
