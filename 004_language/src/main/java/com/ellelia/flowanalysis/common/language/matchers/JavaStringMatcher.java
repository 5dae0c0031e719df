/*
 * Matches Java's String, StringBuilder and StringBuffer by fully qualified name through a
 * CompositeOrTypeMatcher singleton with one TypeRange per name.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;

public class JavaStringMatcher extends CompositeOrTypeMatcher<IModelType> {
   private JavaStringMatcher() {
      super( TYPES_TO_PROPAGATE );
   }

   public static final String[] TYPES_TO_PROPAGATE = new String[] { "java.lang.String",
                                                                    "java.lang.StringBuilder",
                                                                    "java.lang.StringBuffer" };

   /**
    * Declared after TYPES_TO_PROPAGATE because the private constructor reads that array during
    * static initialization.
    */
   public static final JavaStringMatcher INSTANCE = new JavaStringMatcher();
}
