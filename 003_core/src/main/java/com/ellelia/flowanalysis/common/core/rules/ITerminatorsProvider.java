package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;

/**
 * Service to find methods that terminate a method's execution path. To be
 * implemented by model rule descriptors
 * 
 */
public interface ITerminatorsProvider {

   /**
    * Builds and gets methods which terminate execution
    * 
    * @return informations about methods which terminates execution thread. When
    *         some method will be reached then can be a situation that there is
    *         no more instructions to analyze and paths can be finished.
    */
   IModelMethod[] getTerminators();

   /**
    * Builds debug methods which terminate execution
    * 
    * @return informations about methods which terminates execution thread. When
    *         some method will be reached then can be a situation that there is
    *         no more instructions to analyze and paths can be finished.
    */
   IModelMethod[] getDebugTerminators();

   /**
    * @return the object used to match the methods that terminate execution.
    */
   AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher();

}
