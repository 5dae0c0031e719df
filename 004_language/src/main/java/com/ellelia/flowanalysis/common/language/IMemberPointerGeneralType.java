package com.ellelia.flowanalysis.common.language;

/**
 * A general type representing an C++ member pointer
 */
public interface IMemberPointerGeneralType extends IModelGeneralType {

  /** @return the pointed member */
  IModelMember getPointedMember();

}
