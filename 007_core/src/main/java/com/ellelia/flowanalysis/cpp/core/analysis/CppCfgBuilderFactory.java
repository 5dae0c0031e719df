/*
 * Provides the single factory for the CfgBuilders used in C++ analysis. The builders it creates
 * differ from the base ones only in their read-only element storage, which reduces every source
 * location to its start line so that elements from the same line share one compacted location.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.ICfgBuildingListener;
import com.ellelia.flowanalysis.common.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelMethod;

final class CppCfgBuilderFactory extends CfgBuilderFactory {

   /**
    * A private constructor keeps INSTANCE the only factory.
    */
   private CppCfgBuilderFactory() {
      super();
   }

   @Override
   protected CfgBuilder createBuilder( final IModelMethod method, final ICfgBuildingListener buildingListener, final VariableVisibilityScope outmostScope,
      final ChangeableBlock outmostBlock ) {
      // The anonymous subclass replaces just the storage used for read-only elements; the method,
      // scopes, block and listener are passed through unchanged.
      return new CfgBuilder( method, outmostScope, outmostBlock, buildingListener ) {

         @Override
         protected IFAElementsStorage createROElementsStorage() {
            return new CppElementsStorage();
         }
      };
   }

   // ----------------------------------------------------------------------------------------------------

   static final CppCfgBuilderFactory INSTANCE = new CppCfgBuilderFactory();

   // ----------------------------------------------------------------------------------------------------

   /**
    * Elements storage compacting source locations to their start line.
    */
   private static final class CppElementsStorage extends FAElementsStorage {

      @Override
      protected SourceLocation compact0( SourceLocation location ) {
         return new SourceLocation( location.getFile(), location.getEncoding(), location.getStartLine() );
      }
   }
}
