package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Describes service allowing to fetch the visibility of a method. To be
 * implemented by model rule descriptors
 * 
 */
public interface IMethodVisibilityThreshold {

   /**
    * Gets the identifier of the visibility which shouldn't be exceeded.
    */
   String getIdentifier();

   /**
    * Checks whether the visibility of the given {@link IModelMethod} exceeds
    * the allowed threshold.
    */
   boolean isAllowedThresholdExceeded(IModelMethod method);

}
