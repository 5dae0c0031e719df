package com.ellelia.flowanalysis.common.language;

/**
 * Model method reference type which represents a type defined by a method reference in a particular project. The
 * whole purpose of the method reference model is to "emulate" corresponding anonymous class type or class instance
 * creation type.
 */
public interface IModelMethodReferenceType extends IModelType {

  /** Empty method reference array. */
  public static final IModelMethodReferenceType[] EMPTY = new IModelMethodReferenceType[0];

  /**
   * @return the method referenced by the this method reference
   */
  IModelReferenceMethod getMethod();

  /**
   * @return the functional interface that this lambda expression type manages
   */
  IModelType getLhsType();

}
