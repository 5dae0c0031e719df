/*
 * Finals map that knows nothing: every lookup of a final value or type returns null, and no field
 * is reported as assigned only in a constructor.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelType;

public final class DummyFinalsMap implements IFinalsMap {

   private DummyFinalsMap() {}

   @Override
   public Value getFinalValue( ILValue variable ) {
      // Null here, as in getFinalType, so callers must handle a missing value.
      return null;
   }

   @Override
   public IModelType getFinalType( ILValue variable ) {
      return null;
   }

   @Override
   public boolean isFieldFinalCreatedOnlyWithConstructor( ILValue variable ) {
      return false;
   }

   /**
    * Shared instance; the constructor is private, so this is the only way to obtain one.
    */
   public static DummyFinalsMap INSTANCE = new DummyFinalsMap();

}
