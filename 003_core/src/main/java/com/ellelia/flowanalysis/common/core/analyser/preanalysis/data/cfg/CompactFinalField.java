package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactFinalField;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UObject;

/**
 * Default implementation of a ICompactFinalField.
 */
public class CompactFinalField implements ICompactFinalField {

  private final String _id;

  private final String _typeId;

  private final Value _value;

  private final boolean _isFieldCreatedOnlyWithConstructor;

  /**
   * @param id The identifier of this final field.
   * @param typeId The type id of this final field.
   * @param value compact value of this field.
   * @param isFieldCreatedOnlyWithConstructor boolean attribute indicating whether this field is created only with
   *          Contrustor call.
   */
  public CompactFinalField(String id, String typeId, Value value, boolean isFieldCreatedOnlyWithConstructor) {
    _id = id;
    _typeId = typeId;
    _value = value;
    _isFieldCreatedOnlyWithConstructor = isFieldCreatedOnlyWithConstructor;
  }

  /**
   * @return the identifier of this field.
   */
  public String getId() {
    return _id;
  }

  /**
   * @return the type id of this field.
   */
  public String getTypeId() {
    return _typeId;
  }

  /**
   * @return the compact value of this field.
   */
  public Value getValue() {
    return _value;
  }

  /**
   * @return whether this field is created only with Constructor call.
   */
  public boolean isFieldCreatedOnlyWithConstructor() {
    return _isFieldCreatedOnlyWithConstructor;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof CompactFinalField)) {
      return false;
    }
    final CompactFinalField other = (CompactFinalField)obj;
    // All four attributes take part in equality, which keeps it consistent with hashCode.
    return UString.equals(_id, other._id) && UString.equals(_typeId, other._typeId) &&
        UObject.equals(_value, other._value) &&
        _isFieldCreatedOnlyWithConstructor == other._isFieldCreatedOnlyWithConstructor;
  }

  /**
   * Only the id is hashed directly, so a null id throws NullPointerException while the other
   * fields may be null.
   */
  public int hashCode() {
    int result = 7;
    // Each step multiplies by 11 and adds the next field hash, starting from 7.
    result = 11 * result + _id.hashCode();
    result = 11 * result + UObject.hashCode(_typeId);
    result = 11 * result + UObject.hashCode(_value);
    // The boolean is boxed before hashing, so true and false hash differently.
    result = 11 * result + UObject.hashCode(_isFieldCreatedOnlyWithConstructor);
    return result;
  }
}
