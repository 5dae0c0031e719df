/*
 * Reports thrown types as each method's declared exception types. It never claims that a method
 * always throws and never matches argument-null exceptions. Initialization and clearing do
 * nothing.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class DeclaredThrownTypesProvider implements IThrownTypesProvider {

   @Override
   public IModelGeneralType[] getThrownTypes( IModelMethod method ) {
      // Only declared types are returned, so types a method may throw without declaring them are
      // not included.
      return method.getExceptionGeneralTypes();
   }

   @Override
   public boolean isAlwaysThrows( IModelMethod method ) {
      // No method is treated as always throwing, so no call is assumed to end in an exception.
      return false;
   }

   @Override
   public void initialize( IParasoftServiceContext context, IProgressMonitor progress ) throws InitializationFailedException {}

   @Override
   public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher() {
      // The matcher matches nothing, so no method is treated as throwing an argument-null
      // exception.
      return FalseMethodMatcher.INSTANCE;
   }

   @Override
   public void clear() {}

}
