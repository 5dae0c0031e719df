/*
 * Read-only accessors for a method record: ids, name, parameter and type-parameter ids, container,
 * flags and binary marker.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang;

/**
 * Compact method interface.
 *
 */
public interface ICompactMethod {

  String getId();
  String getName();
  String getIdentifier();
  String[] getParameterTypes();
  String[] getTypeParameters();
  String getContainingType();
  String getContainingNamespace();
  long getFlags();
  boolean isBinary();
}
