package com.ellelia.flowanalysis.common.language;

/**
 * Method reference that links the functional interface method to the method actually called.
 */
public interface IModelReferenceMethod extends IModelMethod {

  /**
   * @return the function interface method being referenced by this method reference
   */
  IModelMethod getInterfaceMethod();

  /**
   * @return the called method referenced by this method reference
   */
  IModelMethod getCalledMethod();
}
