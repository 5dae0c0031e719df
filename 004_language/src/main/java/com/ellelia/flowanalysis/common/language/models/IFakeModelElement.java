package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelProject;

/**
 * Interface which must be implemented by all fake model elements.
 */
public interface IFakeModelElement
{
  /**
   * Set language project that element belongs to.
   */
  void setProject( IModelProject project );
}
