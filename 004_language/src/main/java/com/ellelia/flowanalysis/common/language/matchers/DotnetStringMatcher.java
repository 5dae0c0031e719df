/*
 * Matches the .NET String and StringBuilder types by name, using CompositeOrTypeMatcher, which
 * builds one TypeRange for each listed name.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;

public class DotnetStringMatcher extends CompositeOrTypeMatcher< IModelType > {

   private DotnetStringMatcher() {
      super( TYPES_TO_PROPAGATE );
   }

   public static final String[] TYPES_TO_PROPAGATE = new String[] { "System.String",
                                                                    "System.Text.StringBuilder" };

   /**
    * Must stay below TYPES_TO_PROPAGATE: static fields initialize in order, and the constructor
    * reads that array.
    */
   public static final DotnetStringMatcher INSTANCE = new DotnetStringMatcher();
}
