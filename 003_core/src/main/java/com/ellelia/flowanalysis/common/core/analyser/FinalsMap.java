/*
 * Answers queries about final fields by first resolving a variable to its field through
 * FinalsMapBuilder.getField, then looking that field up in one of three maps supplied at
 * construction. A variable that resolves to no field gets null for both value and type, and false
 * for the constructor-only check.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Holds known values and types of final fields.
 */
public class FinalsMap implements IFinalsMap, Serializable {

  private static final long serialVersionUID = 8359921994368123907L;

  private final Map<IModelField, Value> _valueMap;

  private final Map<IModelField, IModelType> _typeMap;

  /**
   * Only fields in this set make isFieldFinalCreatedOnlyWithConstructor return true.
   */
  private final Set<IModelField> _fieldsCreatedOnlyWithConstructors;

  public FinalsMap(Map<IModelField, Value> valueMap, Map<IModelField, IModelType> typeMap,
      Set<IModelField> fieldsCreatedOnlyWithConstructors) {
    // The maps are stored by reference, so later changes the caller makes to them show through
    // here.
    _valueMap = valueMap;
    _typeMap = typeMap;
    _fieldsCreatedOnlyWithConstructors = fieldsCreatedOnlyWithConstructors;
  }

  @Override
  public Value getFinalValue(ILValue variable) {
    IModelField field = FinalsMapBuilder.getField(variable);
    if (field != null) {
      // This can also be null when the field resolves but has no recorded value.
      return _valueMap.get(field);
    }
    return null;
  }

  @Override
  public IModelType getFinalType(ILValue variable) {
    IModelField field = FinalsMapBuilder.getField(variable);
    if (field != null) {
      return _typeMap.get(field);
    }
    return null;
  }

  @Override
  public boolean isFieldFinalCreatedOnlyWithConstructor(ILValue variable) {
    IModelField field = FinalsMapBuilder.getField(variable);
    // The null check comes first, so a variable with no field never reaches the set lookup.
    return field != null && _fieldsCreatedOnlyWithConstructors.contains(field);
  }
}
