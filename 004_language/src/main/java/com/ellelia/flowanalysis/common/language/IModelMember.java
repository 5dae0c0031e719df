package com.ellelia.flowanalysis.common.language;

/**
 * Member of a type. It carries flags, annotations and whether it comes from a binary.
 */
public interface IModelMember extends IModelElement {

  /**
   * @return The declaring type or null if this is not a member type.
   */
  IModelType getDeclaringType();

  /** @return True if member is declared in binary/compiled file */
  boolean isBinary();

  /** @return An aggregation of all metadata flags for the member */
  long getFlags();

  /** @return The annotations of this member */
  IModelAnnotation[] getAnnotations();

}
