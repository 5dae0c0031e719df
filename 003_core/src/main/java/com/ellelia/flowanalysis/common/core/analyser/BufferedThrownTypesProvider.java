/*
 * Wraps another thrown-types provider and caches its getThrownTypes answers per method in a map
 * that holds at most 5000 entries. All other calls pass straight through to the wrapped provider,
 * without caching.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.util.collections.MaxSizeMap;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;

public class BufferedThrownTypesProvider implements IThrownTypesProvider {

   private final Map<IModelMethod, IModelGeneralType[]> _thrownTypesMap;
   private final IThrownTypesProvider _thrownTypesProvider;

   public BufferedThrownTypesProvider( IThrownTypesProvider thrownTypesProvider ) {
      // The size cap bounds memory when many methods are queried; how entries give way at the cap
      // is decided by MaxSizeMap.
      _thrownTypesMap = new MaxSizeMap( 5000 );
      _thrownTypesProvider = thrownTypesProvider;
   }

   @Override
   public void initialize( IParasoftServiceContext context, IProgressMonitor progress ) throws InitializationFailedException {
      _thrownTypesProvider.initialize( context, progress );
   }

   @Override
   public synchronized IModelGeneralType[] getThrownTypes( IModelMethod method ) {
      IModelGeneralType[] aThrownTypes = _thrownTypesMap.get( method );
      // A null entry counts as a miss, so a method for which the wrapped provider returns null is
      // asked again on every call.
      if( aThrownTypes == null ) {
         aThrownTypes = _thrownTypesProvider.getThrownTypes( method );
         _thrownTypesMap.put( method, aThrownTypes );
      }
      return aThrownTypes;
   }

   @Override
   public boolean isAlwaysThrows( IModelMethod method ) {
      // Not cached: each call goes to the wrapped provider.
      return _thrownTypesProvider.isAlwaysThrows( method );
   }

   @Override
   public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher() {
      return _thrownTypesProvider.getArgumentNullExceptionMatcher();
   }

   @Override
   public void clear() {
      _thrownTypesProvider.clear();
   }

}
