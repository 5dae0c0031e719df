/*
 * Holds one type's description: its id, fully qualified name, sets of supertype and method ids,
 * containing type and namespace, and flags, each returned by its getter exactly as stored.
 * Equality and hashing use only the id, the two sets, and the containing type and namespace.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang;

import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.Set;

/**
 * Simple implementation of {@link ICompactType}
 *
 */
public class CompactType implements ICompactType {

  public CompactType(String id, String sFullyQualifiedName, Set<String> superTypes, Set<String> methods, String containingType, String containingNamespace, String[] typeParameters, long flags) {
    _id = id;
    _sFullyQualifiedName = sFullyQualifiedName;
    _superTypes = superTypes;
    _methods = methods;
    _containingType = containingType;
    _containingNamespace = containingNamespace;
    _flags = flags;
  }

  @Override
  public String getId() {
    return _id;
  }

  @Override
  public String getFullyQualifiedName() {
    return _sFullyQualifiedName;
  }

  @Override
  public Set<String> getSuperTypes() {
    return _superTypes;
  }

  @Override
  public Set<String> getMethods() {
    return _methods;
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

  /**
   * Starts at 4 and, for each field, multiplies by 9 and adds its hash. Set hashes do not depend
   * on iteration order, so sets holding the same ids in any order contribute alike. The id and
   * both sets must be non-null.
   */
  @Override
  public int hashCode() {
    int result = 4;
    result = 9 * result + _id.hashCode();
    result = 9 * result + _methods.hashCode();
    result = 9 * result + _superTypes.hashCode();
    result = 9 * result + (_containingNamespace == null ? 0 : _containingNamespace.hashCode());
    result = 9 * result + (_containingType == null ? 0 : _containingType.hashCode());

    return result;
  }

  /**
   * The sets are compared with Set.equals, which compares content regardless of order or Set
   * implementation. The full name and flags are ignored, so types that differ only in those count
   * as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof CompactType)) {
      return false;
    }
    CompactType type = (CompactType) obj;
    if (!_id.equals(type._id)) {
      return false;
    }
    if (!UString.equals(_containingNamespace, type._containingNamespace)) {
      return false;
    }
    if (!UString.equals(_containingType, type._containingType)) {
      return false;
    }
    if (!_methods.equals(type._methods)) {
      return false;
    }
    if (!_superTypes.equals(type._superTypes)) {
      return false;
    }
    return true;
  }

  private final String _id;
  private final String _sFullyQualifiedName;
  private final Set<String> _superTypes;
  private final Set<String> _methods;
  private final String _containingType;
  private final String _containingNamespace;
  private final long _flags;
}
