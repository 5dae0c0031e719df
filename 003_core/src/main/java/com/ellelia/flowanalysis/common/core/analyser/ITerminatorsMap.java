package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;

/**
 * Supplies method matchers that sort calls by whether they end program execution for certain or
 * only possibly. Path logic can use the first to cut a path short and the second to keep both
 * outcomes open.
 */
public interface ITerminatorsMap {
   
   /**
    * Provides a matcher that matches method calls that seems to be terminating the program execution. 
    * @return matcher
    */
   public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher();
   
   /**
    * Provides a matcher that matches method calls that may potentially terminate the program execution.
    * @return matcher
    */
   public AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher();

}
