package com.ellelia.flowanalysis.common.language;

/**
 * Field of a compiler model class or structure type.
 */
public interface IModelField extends IModelMember {

  /**
   * Empty fields array. This constant can be used to avoid unnecessary
   * creation of empty fields instance.
   */
  public static final IModelField[] EMPTY = new IModelField[ 0 ];

  /**
   * @return The general type of the field.
   */
  IModelGeneralType getGeneralType();

  /**
   * @return -1 if offset is not known.
   */
  long getOffset();

}
