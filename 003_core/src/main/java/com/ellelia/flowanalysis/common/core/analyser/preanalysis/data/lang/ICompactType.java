/*
 * Read-only accessors for a type record: id, qualified name, supertype and method id sets,
 * container and flags.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang;

import java.util.Set;

public interface ICompactType {

  public String getId();
  public String getFullyQualifiedName();
  public Set<String> getSuperTypes();
  public Set<String> getMethods();
  public String getContainingType();
  public String getContainingNamespace();
  public long getFlags();
}
