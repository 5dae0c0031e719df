/*
 * Holds a general type in final fields: an id, four booleans, a dimensions array and five ids
 * naming related types, each returned unchanged by its getter. Two instances are equal when every
 * field matches. Arrays are compared by content, and the five related ids are compared
 * null-tolerantly through UString.equals. hashCode combines the same fields, so equal records hash
 * alike.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang;

import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UObject;

import java.util.Arrays;

/**
 * Simple implementation of {@link ICompactGeneralType}.
 *
 */
public class CompactGeneralType implements ICompactGeneralType {

  private final String _sId;
  private final boolean _isPrimitive;
  private final boolean _isByRef;
  private final boolean _isPointer;
  private final boolean _isTypeParameter;
  private final int[] _aDimensions;
  private final String _sElementTypeId;
  private final String _sNonConstTypeId;
  private final String _sSimpleTypeId;
  private final String _sComponentTypeId;
  private final String _sTypedefBaseTypeId;

  public CompactGeneralType(String sId, boolean isPrimitive, boolean isByRef
  , boolean isPointer
  , boolean isTypeParameter
  , int[] aDimensions
  , String sElementTypeId
  , String sNonConstTypeId
  , String sSimpleTypeId
  , String sComponentTypeId
  , String sTypedefBaseTypeId) {
    _sId = sId;
    _isPrimitive = isPrimitive;
    _isByRef = isByRef;
    _isPointer = isPointer;
    _isTypeParameter = isTypeParameter;
    // The array is kept by reference, not copied, and getDimensions returns that same array, so
    // changing its contents later changes the results of equals and hashCode.
    _aDimensions = aDimensions;
    _sElementTypeId = sElementTypeId;
    _sNonConstTypeId = sNonConstTypeId;
    _sSimpleTypeId = sSimpleTypeId;
    _sComponentTypeId = sComponentTypeId;
    _sTypedefBaseTypeId = sTypedefBaseTypeId;
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public boolean isPrimitive() {
    return _isPrimitive;
  }

  @Override
  public boolean isByRef() {
    return _isByRef;
  }

  @Override
  public boolean isTypeParameter() {
    return _isTypeParameter;
  }

  @Override
  public boolean isPointer() {
    return _isPointer;
  }

  @Override
  public int[] getDimensions() {
    return _aDimensions;
  }

  @Override
  public String getElementTypeId() {
    return _sElementTypeId;
  }

  @Override
  public String getNonConstTypeId() {
    return _sNonConstTypeId;
  }

  @Override
  public String getSimpleTypeId() {
    return _sSimpleTypeId;
  }

  @Override
  public String getComponentTypeId() {
    return _sComponentTypeId;
  }

  @Override
  public String getTypedefBaseTypeId() {
    return _sTypedefBaseTypeId;
  }

  /**
   * The id is compared with _sId.equals, so it must be non-null on this object. Arrays.equals
   * treats two null dimension arrays as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CompactGeneralType)) {
      return false;
    }
    CompactGeneralType other = (CompactGeneralType) obj;
    return _sId.equals(other._sId) && _isByRef == other._isByRef && _isPrimitive == other._isPrimitive && _isPointer == other._isPointer && _isTypeParameter == other._isTypeParameter
           && Arrays.equals(_aDimensions, other._aDimensions)
           && UString.equals(_sElementTypeId, other._sElementTypeId)
           && UString.equals(_sNonConstTypeId, other._sNonConstTypeId)
           && UString.equals(_sSimpleTypeId, other._sSimpleTypeId)
           && UString.equals(_sComponentTypeId, other._sComponentTypeId)
           && UString.equals(_sTypedefBaseTypeId, other._sTypedefBaseTypeId);
  }

  /**
   * Starts at 5 and, for each field in a fixed order, multiplies by 7 and adds that field's hash.
   * An earlier field is scaled by more sevens: flipping only _isByRef shifts the result by 7^9 =
   * 40353607, since nine more multiplications follow it; int overflow wraps but keeps that
   * difference modulo 2^32. A null id throws here, as it does in equals.
   */
  @Override
  public int hashCode() {
    int result = 5;
    result = 7 * result + _sId.hashCode();
    result = 7 * result + (_isByRef ? 1 : 0);
    result = 7 * result + (_isPrimitive ? 1 : 0);
    result = 7 * result + (_isPointer ? 1 : 0);
    result = 7 * result + (_isTypeParameter ? 1 : 0);
    result = 7 * result + Arrays.hashCode(_aDimensions);
    result = 7 * result + UObject.hashCode(_sElementTypeId);
    result = 7 * result + UObject.hashCode(_sNonConstTypeId);
    result = 7 * result + UObject.hashCode(_sSimpleTypeId);
    result = 7 * result + UObject.hashCode(_sComponentTypeId);
    result = 7 * result + UObject.hashCode(_sTypedefBaseTypeId);
    return result;
  }
}
