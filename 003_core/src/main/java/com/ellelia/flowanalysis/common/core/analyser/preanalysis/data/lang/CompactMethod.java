/*
 * Holds one method's description in final fields, set once by the constructor and returned
 * unchanged by the getters. Equality and hashing use the id, the containing namespace and type,
 * the binary flag, the flags and both id arrays. The name and identifier take no part, so two
 * methods that differ only in those are equal.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang;

import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UArrays;

/**
 * Simple implementation of {@link ICompactMethod}
 *
 */
public class CompactMethod implements ICompactMethod {

  public CompactMethod(String id, String name, String sIdentifier, String[] parameterTypesIds, String[] typeParametersIds, String containingType, String containingNamespace, boolean isBinary, long flags) {
    _sUniqueId = id;
    _name = name;
    _sIdentifier = sIdentifier;
    _parameterTypesIds = parameterTypesIds;
    _containingType = containingType;
    _containingNamespace = containingNamespace;
    _typeParametersIds = typeParametersIds;
    _flags = flags;
    _isBinary = isBinary;
  }

  @Override
  public String getId() {
    return _sUniqueId;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getIdentifier() {
    return _sIdentifier;
  }

  @Override
  public String[] getParameterTypes() {
    return _parameterTypesIds;
  }

  @Override
  public String[] getTypeParameters() {
    return _typeParametersIds;
  }

  @Override
  public String getContainingType() {
    return _containingType;
  }

  @Override
  public String getContainingNamespace() {
    return _containingNamespace;
  }

  @Override
  public long getFlags() {
    return _flags;
  }

  @Override
  public boolean isBinary() {
    return _isBinary;
  }

  /**
   * Starts at 2 and, for each field, multiplies by 12 and adds its hash. Only the low 32 bits of
   * the flags enter the hash, so flags 1 and 4294967297 contribute the same amount, while equals
   * still tells them apart. The binary flag adds 0 when true and 1 when false. The id must be
   * non-null.
   */
  @Override
  public int hashCode() {
    int result = 2;
    result = 12 * result + _sUniqueId.hashCode();
    result = 12 * result + UArrays.hashCode(_parameterTypesIds);
    result = 12 * result + (_containingNamespace == null ? 0 : _containingNamespace.hashCode());
    result = 12 * result + (_containingType == null ? 0 : _containingType.hashCode());
    result = 12 * result + UArrays.hashCode(_typeParametersIds);
    result = 12 * result + (int) _flags;
    result = 12 * result + (_isBinary ? 0 : 1);
    return result;
  }

  /**
   * Checks the fields in turn and stops at the first mismatch. Namespace and type may be null
   * because UString.equals is used for them, but the id, both arrays and every array element are
   * dereferenced directly, so they must be non-null. Arrays match only when they have the same
   * length and the same ids in the same positions.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof CompactMethod)) {
      return false;
    }
    CompactMethod compactMethod = (CompactMethod) obj;
    if (!_sUniqueId.equals(compactMethod._sUniqueId)) {
      return false;
    }
    if (!UString.equals(_containingNamespace, compactMethod._containingNamespace)) {
      return false;
    }
    if (!UString.equals(_containingType, compactMethod._containingType)) {
      return false;
    }
    if (_isBinary != compactMethod._isBinary) {
      return false;
    }
    if (_flags != compactMethod.getFlags()) {
      return false;
    }
    if (_parameterTypesIds.length != compactMethod._parameterTypesIds.length) {
      return false;
    }
    for (int i = 0; i < _parameterTypesIds.length; i++) {
      if (!_parameterTypesIds[i].equals(compactMethod._parameterTypesIds[i])) {
        return false;
      }
    }
    if (_typeParametersIds.length != compactMethod._typeParametersIds.length) {
      return false;
    }
    for (int i = 0; i < _typeParametersIds.length; i++) {
      if (!_typeParametersIds[i].equals(compactMethod._typeParametersIds[i])) {
        return false;
      }
    }
    return true;
  }

  private final String _sUniqueId;
  private final String _name;
  private final String _sIdentifier;
  private final String[] _parameterTypesIds;
  private final String[] _typeParametersIds;
  private final String _containingType;
  private final String _containingNamespace;
  private final long _flags;
  private final boolean _isBinary;
}
