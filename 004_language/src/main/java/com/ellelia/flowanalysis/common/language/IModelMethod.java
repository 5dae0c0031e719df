package com.ellelia.flowanalysis.common.language;

/**
 * JAVA-like METHOD model.
 */
public interface IModelMethod extends IModelParameterizableMember {

  /**
   * Empty method array. This constant can be used to avoid unnecessary
   * creation of empty methods instance.
   */
  public static final IModelMethod[] EMPTY = new IModelMethod[ 0 ];

  /**
   * @return True if method exists, false for virtual, non-existing methods (for example for array class
   *         where clone() methods doesn't really exists).
   */
  boolean exists();

  /** @return the unit this method is a part of */
  IModelUnit getParentUnit();

  /** @return True for a constructor, false otherwise */
  boolean isConstructor();

  /** @return The names of all parameters for this method */
  public String[] getParameterNames();

  /** @return The general types of all parameters for this method */
  public IModelGeneralType[] getParameterGeneralTypes();

  /** @return The general type names of all parameters for this method */
  public String[] getParameterGeneralTypeNames();

  /**
   * @return Annotations of parameter at index
   */
  IModelAnnotation[] getParameterAnnotations( int paramterIndex );

  /** @return The return general type of the method */
  IModelGeneralType getReturnGeneralType();

  /** @return the exception general types of the method */
  IModelGeneralType[] getExceptionGeneralTypes();

  /**
   * Note that for methods with more than one type parameter possibly signatures including brackets [] might not be
   * correct due to restrictions of signature format.
   * 
   * @return A language specific signature string of the method
   */
  public String getSignature();

  /**
   * @return A signature string of the method for display in a user interface
   */
  public String toDisplay();

  /**
   * @return The parent package of this method
   */
  IModelPackage getPackage();
}
