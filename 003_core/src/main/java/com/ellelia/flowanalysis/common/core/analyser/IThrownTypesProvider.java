package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;

/**
 * Pre-analysis logic that answers exception questions per method. Its answers rest only on
 * analysed program code, so a library method can throw types that are not reported here.
 */
public interface IThrownTypesProvider extends IPreAnalyseLogic {

   /**
    * Return a list of possible thrown types from given method.
    * Only analyzed program code (not referenced libraries!) is analyzed so true list of
    * possible thrown types may differ from result of this method. 
    * However it should return at least types used in "throw" statements in given method.
    * @return list of types
    */
   public IModelGeneralType[] getThrownTypes( IModelMethod method );


   /**
    * Return true if the given method always throws an exception.
    * @param method
    * @return
    */
   public boolean isAlwaysThrows( IModelMethod method );


   /**
    * Returns matcher for method that is going to throw an exception similar to 
    * ArgumentNullException. This methods generates exceptions that could be eliminated
    * by actions performed befor the generation point, so path containing this 
    * exceptions shouldn't be reported.
    * 
    * @see ArgumentNullExceptionMatcher
    * @return matcher of such methods, <code>null</code> if ArgumentNullException matching
    *         is not possible
    */
   public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher();


   /**
    * Clears the collected data in order to release resources.
    */
   void clear();
}
