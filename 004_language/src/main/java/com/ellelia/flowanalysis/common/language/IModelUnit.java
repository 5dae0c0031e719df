package com.ellelia.flowanalysis.common.language;

/**
 * Single unit of compilation. For example .java file in case of Java.
 */
public interface IModelUnit extends IModelElement {

  /**
   * @return all types contained in this unit.
   */
  IModelType[] getTypes();

  /**
   * @return return true if this unit comes from binary
   */
  boolean isBinary();
}
