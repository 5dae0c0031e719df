package com.ellelia.flowanalysis.common.language;

/**
 * JAVA-like type model.
 */
public interface IModelType extends IModelParameterizableMember {

  /**
   * Empty type array. This constant can be used to avoid unnecessary
   * creation of empty type instance.
   */
  public static final IModelType[] EMPTY = new IModelType[ 0 ];

  /**
   * @return All type's methods.
   */
  IModelMethod[] getMethods();

  /**
   * @return The method with the given signature and name.
   *
   * @throws IllegalArgumentException - if no such method exists.
   */
  IModelMethod getMethod( String sSignature, String sMethodName ) throws IllegalArgumentException;

  /** @return All type's fields. */
  IModelField[] getFields();

  /**
   * @return All super types of this type. Important: this list contains only direct supertypes, so the
   *         hierarchy breadth may be bigger since each supertype may have it's supertypes
   * 
   * @see #getAllSupertypes()
   */
  IModelType[] getSupertypes();

  /**
   * @return A closure of all super types of this type. The array will not
   *         contain any double entries. For closed type hierarchies this
   *         equals {@link #getSupertypes}.
   * 
   */
  IModelType[] getAllSupertypes();

  /**
   * @return The parent package of the type
   */
  IModelPackage getPackage();

  /**
   * @return The type name without the type parameters
   */
  @Override
  String getName();

  /**
   * @return The type's fully qualified name with the type names of all declaring types separated by constant separator, e.g. "Parent.Child"
   */
  public String getTypeQualifiedName();

  /**
   * @return The type's fully qualified name with the package, e.g.
   *         "pkg.Parent.Child"
   */
  String getFullyQualifiedName();

  /**
   * @param other
   * @return true if this type is assignable from the other type, false otherwise.
   */
  boolean isAssignableFrom( IModelType other );

  /**
   * @return The general type representation for this model type.
   */
  IModelGeneralType toGeneralType();

}
